#!/usr/bin/env bash
# Starts the local stand-ins for the app's servers (written for this project) for one run:
#   stubs/server/standin.py - HTTP(S) proxy on 127.0.0.1:8899 (VK API over TLS, HC service, images,
#                             uploads, crash reports, test control at http://127.0.0.1:8899/state)
#   prosody                 - XMPP on 127.0.0.1:5222, config made from stubs/prosody/prosody.cfg.lua
# Each call restarts the stand-in server (so a run starts from the seed) and starts prosody if port
# 5222 is closed. Run files and logs: <target-dir>/standin.
# Usage: bash stubs/services.sh <target-dir>
set -euo pipefail
STUBS="$(cd "$(dirname "$0")" && pwd)"
RUN="$(mkdir -p "${1:?usage: services.sh <target-dir>}/standin" && cd "$1/standin" && pwd)"
PORT="${STANDIN_PORT:-8899}"
XMPP_PORT=5222

port_open() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }
alive() { [ -f "$1" ] && kill -0 "$(cat "$1")" 2>/dev/null; }

# TLS material, made once: a self-signed certificate for api.vk.com and chat-server.example and a
# trust store holding it.
if [ ! -f "$RUN/truststore.p12" ] || ! grep -q chat-server.example <(openssl x509 -in "$RUN/cert.pem" -noout -text 2>/dev/null); then
    openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=api.vk.com" \
        -addext "subjectAltName=DNS:api.vk.com,DNS:chat-server.example" -keyout "$RUN/key.pem" -out "$RUN/cert.pem" 2>/dev/null
    rm -f "$RUN/truststore.p12"   # an older store holds the old certificate under the same alias
    keytool -importcert -noprompt -alias api.vk.com -file "$RUN/cert.pem" \
        -keystore "$RUN/truststore.p12" -storetype PKCS12 -storepass changeit >/dev/null 2>&1
fi

# Prosody: the config with this run's absolute paths, the seed's HC accounts, then the server.
sed -e "s#@RUN_DIR@#$RUN#g" -e "s#@MODULE_DIR@#$STUBS/prosody#g" "$STUBS/prosody/prosody.cfg.lua" > "$RUN/prosody.cfg.lua"
mkdir -p "$RUN/prosody-data"
python3 -c 'import json, sys; [print(u, pw) for u, pw in json.load(open(sys.argv[1]))["hc_passwords"].items()]' \
    "$STUBS/server/data.json" | while read -r id pw; do
    prosodyctl --config "$RUN/prosody.cfg.lua" register "vk$id" localhost "$pw" >/dev/null 2>&1
done
if ! port_open $XMPP_PORT; then
    setsid nohup prosody -F --config "$RUN/prosody.cfg.lua" >>"$RUN/prosody.out" 2>&1 </dev/null &
elif ! alive "$RUN/prosody.pid"; then
    echo "services.sh: warning: port $XMPP_PORT is served by a prosody not started for $RUN" >&2
fi

# The stand-in server: stop the one started before (by its pid file), start a fresh one.
if alive "$RUN/standin.pid" && grep -q standin.py "/proc/$(cat "$RUN/standin.pid")/cmdline"; then
    kill "$(cat "$RUN/standin.pid")"
    for _ in $(seq 50); do port_open "$PORT" || break; sleep 0.1; done
fi
if port_open "$PORT"; then
    echo "services.sh: port $PORT is in use by something else" >&2
    exit 1
fi
setsid nohup python3 "$STUBS/server/standin.py" --port "$PORT" --cert "$RUN/cert.pem" --key "$RUN/key.pem" \
    --prosody-config "$RUN/prosody.cfg.lua" >>"$RUN/standin.log" 2>&1 </dev/null &
echo $! > "$RUN/standin.pid"

for _ in $(seq 100); do
    port_open "$PORT" && port_open $XMPP_PORT && break
    sleep 0.1
done
if ! port_open "$PORT" || ! port_open $XMPP_PORT; then
    echo "services.sh: services did not come up; see $RUN/standin.log and $RUN/prosody.log" >&2
    exit 1
fi
echo "stand-in on 127.0.0.1:$PORT (pid $(cat "$RUN/standin.pid")), prosody on 127.0.0.1:$XMPP_PORT"
echo "JVM: -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=$PORT -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=$PORT" \
     "-Djavax.net.ssl.trustStore=$RUN/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit -Djavax.net.ssl.trustStoreType=PKCS12"
