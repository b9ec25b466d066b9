#!/bin/bash
# Servers the app talks to, for runs and tests (not part of the app):
#  - XMPP: Debian's ejabberd for the domain chat-host.example (c2s 5222, STARTTLS required, vjud search),
#    started from an empty user database each time;
#  - the backend stand-in stubs/backend/Backend.java: HTTPS 443 (registration) and 9082 (media).
# One self-signed certificate names every host; a hosts file maps the names to the loopback address
# and a trust store holds the certificate, for Java's -Djdk.net.hosts.file / -Djavax.net.ssl.trustStore.
#
# Usage: stubs/servers.sh start|stop|restart|status|env|ctl <ejabberdctl args>|code <phoneNumber>
#   start    (re)start both from scratch (empty user database, empty media dir, empty sms.log)
#   stop     stop both
#   status   show whether they answer
#   env      print the JVM -D options that clients (tests) need, on one line
#   ctl      run ejabberdctl with this instance's config dir, e.g. `ctl registered_users chat-host.example`
#   code     print the last SMS code the backend "sent" to a phone number (from sms.log)
# Everything generated goes under target/servers (or $SERVERS_DIR).
set -euo pipefail

HERE="$(cd "$(dirname "$0")" && pwd)"
ROOT="$(cd "$HERE/.." && pwd)"
RUN="${SERVERS_DIR:-$ROOT/target/servers}"

DOMAIN=chat-host.example
REG_HOSTS="service.example service3.backend.example service.messenger.example"
MEDIA_HOSTS="media.chat.example service3.messaging.example"
XMPP_HOSTS="$DOMAIN vjud.$DOMAIN"
ALL_HOSTS="$REG_HOSTS $MEDIA_HOSTS $XMPP_HOSTS"
REG_PORT=443
MEDIA_PORT=9082
XMPP_PORT=5222
STOREPASS=changeit

CERT_DIR="$RUN/certs"
EJ_DIR="$RUN/ejabberd"
EJ_CONF="$EJ_DIR/conf"
EJ_SPOOL="$EJ_DIR/spool"
EJ_LOGS="$EJ_DIR/logs"
HOSTS_FILE="$RUN/hosts"
TRUSTSTORE="$CERT_DIR/truststore.p12"
KEYSTORE="$CERT_DIR/backend.p12"
SMS_LOG="$RUN/sms.log"
MEDIA_DIR="$RUN/media"
BACKEND_LOG="$RUN/backend.log"
BACKEND_PID="$RUN/backend.pid"
BACKEND_CLASSES="$RUN/backend-classes"

log() { echo "servers.sh: $*" >&2; }

ctl() {
    ejabberdctl --config-dir "$EJ_CONF" --spool "$EJ_SPOOL" --logs "$EJ_LOGS" "$@"
}

port_open() {
    (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null
}

wait_port() { # port seconds
    local i=0
    while ! port_open "$1"; do
        i=$((i + 1))
        if [ "$i" -gt $(($2 * 4)) ]; then
            return 1
        fi
        sleep 0.25
    done
}

jvm_options() {
    echo "-Djdk.net.hosts.file=$HOSTS_FILE -Djavax.net.ssl.trustStore=$TRUSTSTORE" \
         "-Djavax.net.ssl.trustStorePassword=$STOREPASS -Djavax.net.ssl.trustStoreType=PKCS12"
}

ensure_tools() {
    if ! command -v ejabberdctl >/dev/null 2>&1; then
        log "installing ejabberd"
        DEBIAN_FRONTEND=noninteractive apt-get install -y ejabberd >&2
    fi
    for tool in openssl keytool java; do
        command -v "$tool" >/dev/null 2>&1 || { log "missing $tool"; exit 1; }
    done
}

make_certs() {
    mkdir -p "$CERT_DIR"
    if [ -s "$CERT_DIR/server.pem" ] && [ -s "$TRUSTSTORE" ] && [ -s "$KEYSTORE" ]; then
        return
    fi
    log "making the certificate"
    local san="DNS:localhost" h
    for h in $ALL_HOSTS; do
        san="$san,DNS:$h"
    done
    rm -f "$CERT_DIR"/server.* "$TRUSTSTORE" "$KEYSTORE"
    openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -sha256 \
        -keyout "$CERT_DIR/server.key" -out "$CERT_DIR/server.crt" \
        -subj "/CN=$DOMAIN" -addext "subjectAltName=$san" \
        -addext "extendedKeyUsage=serverAuth" 2>/dev/null
    cat "$CERT_DIR/server.key" "$CERT_DIR/server.crt" > "$CERT_DIR/server.pem"
    chgrp ejabberd "$CERT_DIR/server.pem"
    chmod 640 "$CERT_DIR/server.pem" "$CERT_DIR/server.key"
    openssl pkcs12 -export -inkey "$CERT_DIR/server.key" -in "$CERT_DIR/server.crt" \
        -name backend -out "$KEYSTORE" -passout "pass:$STOREPASS"
    keytool -importcert -noprompt -alias servers -file "$CERT_DIR/server.crt" \
        -keystore "$TRUSTSTORE" -storetype PKCS12 -storepass "$STOREPASS" >/dev/null 2>&1
}

make_hosts_file() {
    # Java's hosts file replaces name lookup entirely, so it also names localhost and this machine.
    {
        echo "127.0.0.1 localhost $(hostname)"
        echo "127.0.0.1 $ALL_HOSTS"
    } > "$HOSTS_FILE"
}

write_ejabberd_config() {
    mkdir -p "$EJ_CONF"
    cp /etc/ejabberd/inetrc "$EJ_CONF/inetrc" 2>/dev/null \
        || printf '{lookup,["file","native"]}.\n{host,{127,0,0,1}, ["localhost"]}.\n' > "$EJ_CONF/inetrc"
    cat > "$EJ_CONF/ejabberd.yml" <<EOF
# Written by stubs/servers.sh: the XMPP server for runs and tests.
loglevel: info
log_rotate_count: 0
hosts:
  - $DOMAIN
certfiles:
  - "$CERT_DIR/server.pem"
listen:
  -
    port: $XMPP_PORT
    ip: "127.0.0.1"
    module: ejabberd_c2s
    max_stanza_size: 262144
    shaper: c2s_shaper
    access: c2s
    starttls_required: true
auth_method: internal
auth_password_format: plain
disable_sasl_mechanisms:
  - "digest-md5"
  - "X-OAUTH2"
acl:
  local:
    user_regexp: ""
  loopback:
    ip:
      - 127.0.0.0/8
      - ::1/128
access_rules:
  local:
    allow: local
  c2s:
    deny: blocked
    allow: all
api_permissions:
  "console commands":
    from:
      - ejabberd_ctl
    who: all
    what: "*"
shaper:
  normal:
    rate: 3000
    burst_size: 20000
  fast: 200000
shaper_rules:
  max_user_sessions: 10
  max_user_offline_messages: 100
  c2s_shaper: normal
modules:
  mod_admin_extra: {}
  mod_disco: {}
  mod_offline:
    access_max_user_messages: max_user_offline_messages
  mod_ping: {}
  mod_roster: {}
  mod_stream_mgmt: {}
  mod_vcard:
    search: true
    host: "vjud.$DOMAIN"
EOF
    chgrp -R ejabberd "$EJ_CONF"
    chmod 750 "$EJ_CONF"
    chmod 640 "$EJ_CONF"/*
}

stop_foreign_ejabberd() {
    # A default instance (e.g. one Debian's package started) holds the node name and port 5222.
    if port_open "$XMPP_PORT" || epmd -names 2>/dev/null | grep -q "^name ejabberd "; then
        log "stopping the running ejabberd node"
        ejabberdctl stop >/dev/null 2>&1 || true
        ejabberdctl stopped >/dev/null 2>&1 || true
    fi
    if port_open "$XMPP_PORT"; then
        log "port $XMPP_PORT is still in use:"
        ss -ltnp "sport = :$XMPP_PORT" >&2 || true
        exit 1
    fi
}

stop_backend() {
    if [ -s "$BACKEND_PID" ]; then
        local pid
        pid="$(cat "$BACKEND_PID")"
        if kill -0 "$pid" 2>/dev/null; then
            kill "$pid"
            for _ in $(seq 1 40); do
                kill -0 "$pid" 2>/dev/null || break
                sleep 0.25
            done
            kill -0 "$pid" 2>/dev/null && kill -9 "$pid"
        fi
        rm -f "$BACKEND_PID"
    fi
}

stop_ejabberd() {
    if [ -f "$EJ_CONF/ejabberd.yml" ] && ctl status >/dev/null 2>&1; then
        ctl stop >/dev/null 2>&1 || true
    fi
    # Wait until the node's VM has gone.
    for _ in $(seq 1 120); do
        pgrep -u ejabberd -f -- "-mnesia dir \"$EJ_SPOOL\"" >/dev/null 2>&1 || break
        sleep 0.25
    done
}

do_stop() {
    stop_backend
    stop_ejabberd
    log "stopped"
}

do_start() {
    ensure_tools
    do_stop 2>/dev/null
    stop_foreign_ejabberd
    for port in $REG_PORT $MEDIA_PORT; do
        if port_open "$port"; then
            log "port $port is in use"
            exit 1
        fi
    done
    mkdir -p "$RUN"
    make_certs
    make_hosts_file
    write_ejabberd_config

    # Empty user database, logs, media and SMS log on every start.
    rm -rf "$EJ_SPOOL" "$EJ_LOGS" "$MEDIA_DIR"
    mkdir -p "$EJ_SPOOL" "$EJ_LOGS" "$MEDIA_DIR"
    chown ejabberd:ejabberd "$EJ_DIR" "$EJ_SPOOL" "$EJ_LOGS"
    : > "$SMS_LOG"

    log "starting ejabberd ($DOMAIN, port $XMPP_PORT)"
    ctl start
    if ! ctl started || ! wait_port "$XMPP_PORT" 30; then
        log "ejabberd did not start; see $EJ_LOGS"
        tail -n 30 "$EJ_LOGS/error.log" "$EJ_LOGS/ejabberd.log" >&2 2>/dev/null || true
        exit 1
    fi

    log "starting the backend (ports $REG_PORT, $MEDIA_PORT)"
    # Compiled once (same as `java stubs/backend/Backend.java`, only quicker to start).
    if [ ! -f "$BACKEND_CLASSES/Backend.class" ] || [ "$HERE/backend/Backend.java" -nt "$BACKEND_CLASSES/Backend.class" ]; then
        rm -rf "$BACKEND_CLASSES"
        javac -d "$BACKEND_CLASSES" "$HERE/backend/Backend.java"
    fi
    nohup java -Djdk.net.hosts.file="$HOSTS_FILE" -cp "$BACKEND_CLASSES" Backend \
        --reg-port "$REG_PORT" --media-port "$MEDIA_PORT" \
        --keystore "$KEYSTORE" --storepass "$STOREPASS" \
        --sms-log "$SMS_LOG" --media-dir "$MEDIA_DIR" --xmpp-domain "$DOMAIN" \
        --ejabberdctl "ejabberdctl --config-dir $EJ_CONF --spool $EJ_SPOOL --logs $EJ_LOGS" \
        > "$BACKEND_LOG" 2>&1 < /dev/null &
    echo $! > "$BACKEND_PID"
    if ! wait_port "$REG_PORT" 60 || ! wait_port "$MEDIA_PORT" 10; then
        log "the backend did not start; see $BACKEND_LOG"
        tail -n 30 "$BACKEND_LOG" >&2
        exit 1
    fi
    log "running; logs: $EJ_LOGS, $BACKEND_LOG; SMS log: $SMS_LOG"
    log "JVM options: $(jvm_options)"
}

do_status() {
    local rc=0
    if port_open "$XMPP_PORT" && ctl status >/dev/null 2>&1; then
        echo "ejabberd: running (port $XMPP_PORT)"
    else
        echo "ejabberd: not running"; rc=1
    fi
    if port_open "$REG_PORT" && port_open "$MEDIA_PORT"; then
        echo "backend: running (ports $REG_PORT, $MEDIA_PORT)"
    else
        echo "backend: not running"; rc=1
    fi
    return $rc
}

case "${1:-}" in
    start) do_start ;;
    stop) do_stop ;;
    restart) do_start ;;
    status) do_status ;;
    env) jvm_options ;;
    ctl) shift; ctl "$@" ;;
    code)
        [ -n "${2:-}" ] || { log "usage: $0 code <phoneNumber>"; exit 2; }
        awk -v n="$2" '$1 == n { c = $2 } END { if (c == "") exit 1; print c }' "$SMS_LOG"
        ;;
    *)
        sed -n '2,/^set -euo/p' "$0" | sed '$d' | sed 's/^# \{0,1\}//'
        exit 2
        ;;
esac
