#!/usr/bin/env bash
# Starts the example: builds, starts Kamailio, the backend stand-in and the sipp phone (as callee),
# runs example/ under Robolectric, then stops what it started (by pid).
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
cd "$here/.."
while IFS='=' read -r k v; do
  [[ $k =~ ^[A-Z_][A-Z0-9_]*$ && -z ${!k+x} ]] && export "$k=$v"
done < stubs/settings.properties
run=${SIP_RUN_DIR:-/tmp/masked-call-sip}
mkdir -p "$run"

mvn -q -B -Dstyle.color=never test-compile
pids=()
cleanup() {
  for p in "${pids[@]}"; do pkill -P "$p" 2>/dev/null || true; kill "$p" 2>/dev/null || true; done
  bash stubs/sip/kamailio.sh stop
}
trap cleanup EXIT

java -cp stubs/target/classes backend.BackendServer "$BACKEND_PORT" > "$run/backend.log" 2>&1 &
pids+=($!)
bash stubs/sip/kamailio.sh start
bash stubs/sip/sipp.sh callee &
pids+=($!)
# The phone's app tells the backend it can take calls.
for _ in $(seq 50); do
  curl -sf -X POST -H "Authorization: Bearer $BACKEND_TOKEN" -H 'Content-Type: application/json' \
    -d "{\"extension\":\"$PHONE_USER\"}" "http://$SIP_HOST:$BACKEND_PORT/api/v1/calls/ready" >/dev/null && break
  sleep 0.2
done
mvn -B -pl library -am test -Dtest=MaskedCallExample -Dsurefire.failIfNoSpecifiedTests=false \
  | grep -E '^(event|screen|hung up|ringing)|Tests run|FAIL|ERROR'
