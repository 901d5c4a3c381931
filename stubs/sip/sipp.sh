#!/bin/bash
# Stand-in far-end phone (PHONE_USER) for the project's tests and example: sipp.sh callee|caller|register [extra sipp args, e.g. -set hangup 3000]
# Registers PHONE_USER, then runs stubs/sip/<scenario>.xml once over UDP through Kamailio; exits with sipp's status; traces go to the run dir.
here=$(cd "$(dirname "$0")" && pwd)
while IFS='=' read -r k v; do
	[[ $k =~ ^[A-Z_][A-Z0-9_]*$ && -z ${!k+x} ]] && export "$k=$v"
done < "$here/../settings.properties"
run=${SIP_RUN_DIR:-/tmp/masked-call-sip}
mkdir -p "$run"
scen=${1:?usage: sipp.sh callee|caller|register [sipp args]}
shift

phone() {
	sipp -sf "$here/$1.xml" "$SIP_HOST:$SIP_UDP_PORT" -i "$SIP_HOST" -p "$SIPP_PORT" -m 1 \
		-s "$APP_USER" -key user "$PHONE_USER" -key realm "$SIP_REALM" -au "$PHONE_USER" -ap "$PHONE_PASS" \
		-nostdin -timeout 60s -timeout_error -trace_msg -message_file "$run/sipp-$1.messages.log" "${@:2}" </dev/null >"$run/sipp-$1.screen.log" 2>&1
}

[ "$scen" = register ] || phone register -timeout 10s || exit
phone "$scen" "$@"
