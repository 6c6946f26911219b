#!/bin/sh
# Starts the stand-in for the weather, geocoding and time-zone web services (server.js) on
# 127.0.0.1:80 in the background, unless something already answers there; waits until it answers.
cd "$(dirname "$0")" || exit 1
up() { curl -s -o /dev/null -m 2 http://127.0.0.1:80/; }
if ! up; then
	nohup node server.js > "${TMPDIR:-/tmp}/jac-web-services.log" 2>&1 &
fi
i=0
until up; do
	i=$((i + 1))
	if [ $i -ge 50 ]; then echo "web services stand-in did not start; see ${TMPDIR:-/tmp}/jac-web-services.log" >&2; exit 1; fi
	sleep 0.2
done
