#!/usr/bin/env bash
# Starts the XMPP server (Debian's ejabberd) with this folder's configuration on 127.0.0.1:5222 and
# waits until it takes connections. Accounts persist in $XMPP_DIR/db. `xmpp/start.sh stop` stops it.
set -euo pipefail
D=${XMPP_DIR:-/tmp/solrenex-xmpp}
ctl() { ejabberdctl --config-dir "$D" --spool "$D/db" --logs "$D/log" "$@"; }
if [ "${1:-}" = stop ]; then ctl stop; exit; fi
mkdir -p "$D/db" "$D/log"
cp "$(dirname "$0")"/{ejabberd.yml,ejabberdctl.cfg,inetrc} "$D"
chown -R ejabberd:ejabberd "$D"
ctl status >/dev/null 2>&1 || ctl start
ctl started
for i in $(seq 30); do (echo >/dev/tcp/127.0.0.1/5222) 2>/dev/null && exit 0; sleep 1; done
echo "ejabberd does not take connections on 127.0.0.1:5222" >&2
exit 1
