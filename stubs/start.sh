#!/usr/bin/env bash
# Stand-in for the app's mobile API server: builds it, starts it in the background on 127.0.0.1
# (port 80, or STUB_PORT), waits until it answers and records its pid in target/server.pid.
# Running it again while the server answers does nothing.
set -u
cd "$(dirname "$0")"
PORT="${STUB_PORT:-80}"
PIDFILE=target/server.pid

answers() { # the info route without a login answers 401 once the server is up
    [ "$(curl -s -o /dev/null -m 2 -w '%{http_code}' "http://127.0.0.1:$PORT/7070/mobileapi/info")" = 401 ]
}

if [ -f "$PIDFILE" ] && kill -0 "$(cat "$PIDFILE")" 2>/dev/null; then
    if answers; then
        echo "stand-in server already running (pid $(cat "$PIDFILE"), port $PORT)"
        exit 0
    fi
    ./stop.sh
fi

mvn -q -B -o package >/dev/null 2>&1 || mvn -q -B package || { echo "build failed" >&2; exit 1; }
nohup java -jar target/stub-server.jar . "$PORT" > target/server.log 2>&1 &
echo $! > "$PIDFILE"
for _ in $(seq 1 150); do
    if answers; then
        echo "stand-in server started (pid $(cat "$PIDFILE"), port $PORT, log stubs/target/server.log)"
        exit 0
    fi
    kill -0 "$(cat "$PIDFILE")" 2>/dev/null || break
    sleep 0.2
done
echo "stand-in server did not come up, see stubs/target/server.log:" >&2
tail -n 20 target/server.log >&2
./stop.sh >/dev/null
exit 1
