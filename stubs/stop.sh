#!/usr/bin/env bash
# Stand-in for the app's mobile API server: stops the server that start.sh started (pid in target/server.pid).
cd "$(dirname "$0")"
PIDFILE=target/server.pid
[ -f "$PIDFILE" ] || { echo "stand-in server not running"; exit 0; }
PID="$(cat "$PIDFILE")"
if kill "$PID" 2>/dev/null; then
    for _ in $(seq 1 50); do
        kill -0 "$PID" 2>/dev/null || break
        sleep 0.1
    done
    kill -0 "$PID" 2>/dev/null && kill -9 "$PID" 2>/dev/null
    echo "stand-in server stopped (pid $PID)"
fi
rm -f "$PIDFILE"
