#!/bin/sh
# The VPN gateway that the tests and the start connect to: Debian's ocserv on 127.0.0.1:4443 only,
# with its own CA, one user (alice / wonderland), plain auth, an IPv4 pool, one DNS server, one split
# route and an MTU. Usage: scripts/gateway.sh start|stop. Its files, the CA among them, lie in
# $GATEWAY_DIR (default /tmp/quavelia-gateway).
set -e
dir=${GATEWAY_DIR:-/tmp/quavelia-gateway}
stop() {
    [ -f "$dir/ocserv.pid" ] && kill "$(cat "$dir/ocserv.pid")" 2>/dev/null && sleep 1
    rm -f "$dir/ocserv.pid"
}
case "$1" in
start)
    stop
    mkdir -p "$dir" && cd "$dir"
    printf 'cn = "Test gateway CA"\nca\ncert_signing_key\nexpiration_days = 30\n' > ca.tmpl
    printf 'cn = "127.0.0.1"\nip_address = "127.0.0.1"\ntls_www_server\nexpiration_days = 30\n' > server.tmpl
    certtool --generate-privkey --outfile ca-key.pem 2>/dev/null
    certtool --generate-self-signed --load-privkey ca-key.pem --template ca.tmpl --outfile ca.pem 2>/dev/null
    certtool --generate-privkey --outfile server-key.pem 2>/dev/null
    certtool --generate-certificate --load-privkey server-key.pem --load-ca-certificate ca.pem \
        --load-ca-privkey ca-key.pem --template server.tmpl --outfile server.pem 2>/dev/null
    printf 'wonderland\nwonderland\n' | ocpasswd -c passwd alice
    cat > ocserv.conf <<CONF
auth = "plain[passwd=$dir/passwd]"
listen-host = 127.0.0.1
tcp-port = 4443
udp-port = 4443
server-cert = $dir/server.pem
server-key = $dir/server-key.pem
socket-file = $dir/ocserv.socket
isolate-workers = false
max-clients = 16
max-same-clients = 0
max-ban-score = 0
device = vpns
ipv4-network = 192.168.99.0
ipv4-netmask = 255.255.255.0
dns = 192.168.99.1
route = 10.99.0.0/255.255.0.0
mtu = 1300
cisco-client-compat = true
dtls-legacy = true
CONF
    # In the foreground: as a daemon, ocserv here drops each TLS connection.
    ocserv -c ocserv.conf -f > ocserv.log 2>&1 &
    echo $! > ocserv.pid
    for i in 1 2 3 4 5 6 7 8 9 10; do ss -ltn | grep -q '127.0.0.1:4443 ' && exit 0; sleep 1; done
    echo "ocserv did not start" >&2; exit 1 ;;
stop)
    stop ;;
*)
    echo "usage: $0 start|stop" >&2; exit 2 ;;
esac
