#!/usr/bin/env bash
# Starts the servers the app talks to on this machine: the Parse backend and the web-services stand-in.
set -e
here=$(cd "$(dirname "$0")" && pwd)
bash "$here/parse-server/start.sh"
bash "$here/web-services/start.sh"
