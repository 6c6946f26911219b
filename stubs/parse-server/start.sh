#!/bin/bash
# Starts the stand-in of the app's Parse backend (PostgreSQL 15 + Parse Server) unless it runs.
# Database jac, role jac (password jac) on 127.0.0.1:5432. Run as root on Debian 12.
set -e
cd "$(dirname "$0")"
ready() { curl -sf -H 'X-Parse-Application-Id: jacAppId' -H 'X-Parse-Client-Key: jacClientKey' \
	http://127.0.0.1:1337/parse/config 2>/dev/null | grep -q AdInterval; }
ready && exit 0

pg_lsclusters -h | grep -q '^15 *main' || pg_createcluster 15 main
pg_lsclusters -h | grep -q '^15 *main.*online' || pg_ctlcluster 15 main start
psql() { runuser -u postgres -- psql -qtAX "$@"; }
for i in $(seq 30); do psql -c 'select 1' >/dev/null 2>&1 && break; sleep 1; done
[ "$(psql -c "select 1 from pg_roles where rolname='jac'")" = 1 ] || psql -c "create role jac login password 'jac'"
[ "$(psql -c "select 1 from pg_database where datname='jac'")" = 1 ] || psql -c "create database jac owner jac"
psql -d jac -c 'create extension if not exists postgis'

[ -d node_modules ] || npm ci --no-audit --no-fund
mkdir -p "${JAC_DATA_DIR:-/var/lib/jac-parse}"
nohup node index.js >server.log 2>&1 &
echo $! >server.pid
for i in $(seq 60); do
	grep -q 'JAC Parse Server ready' server.log && exit 0
	kill -0 "$(cat server.pid)" 2>/dev/null || break
	sleep 1
done
echo "Parse Server did not start:" >&2
tail -n 30 server.log >&2
exit 1
