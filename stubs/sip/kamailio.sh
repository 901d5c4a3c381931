#!/bin/bash
# Stand-in SIP server for the project's tests and example: kamailio.sh start|stop (settings from ../settings.properties, env vars win).
here=$(cd "$(dirname "$0")" && pwd)
while IFS='=' read -r k v; do
	[[ $k =~ ^[A-Z_][A-Z0-9_]*$ && -z ${!k+x} ]] && export "$k=$v"
done < "$here/../settings.properties"
run=${SIP_RUN_DIR:-/tmp/masked-call-sip}
pid=$run/kamailio.pid
mkdir -p "$run" && run=$(cd "$run" && pwd) || exit 1

stop() {
	[ -s "$pid" ] || return 0
	p=$(cat "$pid")
	[ "$(cat "/proc/$p/comm" 2>/dev/null)" = kamailio ] && kill "$p"
	for _ in $(seq 50); do kill -0 "$p" 2>/dev/null || break; sleep 0.1; done
	rm -f "$pid"
}

start() {
	stop
	cfg=$(<"$here/kamailio.cfg")
	MODPATH=/usr/lib/$(uname -m)-linux-gnu/kamailio/modules
	for k in MODPATH SIP_HOST SIP_WS_PORT SIP_UDP_PORT SIP_REALM APP_USER APP_PASS PHONE_USER PHONE_PASS; do
		cfg=${cfg//@$k@/"${!k}"}
	done
	printf '%s\n' "$cfg" > "$run/kamailio.cfg"
	kamailio -c -f "$run/kamailio.cfg" >"$run/check.log" 2>&1 || { cat "$run/check.log" >&2; exit 1; }
	kamailio -f "$run/kamailio.cfg" -P "$pid" -E </dev/null >"$run/kamailio.log" 2>&1
	for _ in $(seq 100); do
		kill -0 "$(cat "$pid" 2>/dev/null)" 2>/dev/null && (exec 3<>"/dev/tcp/$SIP_HOST/$SIP_WS_PORT") 2>/dev/null && return 0
		sleep 0.1
	done
	echo "kamailio did not open $SIP_HOST:$SIP_WS_PORT (see $run/kamailio.log)" >&2
	exit 1
}

case $1 in
	start) start ;;
	stop) stop ;;
	*) echo "usage: $0 start|stop" >&2; exit 2 ;;
esac
