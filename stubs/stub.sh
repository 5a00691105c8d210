#!/usr/bin/env bash
# The stand-ins for the servers this app talks to (the cloud login, the ERP service, a network label printer),
# run on this machine; the app's fixed host names reach them through a hosts file and a trusted self-signed
# certificate (-Djdk.net.hosts.file, -Djavax.net.ssl.trustStore: set in the pom's surefire argLine).
#   stubs/stub.sh test [mvn args]   certificates, stand-ins up, `mvn -B test`, stand-ins down
#   stubs/stub.sh run [steps]       certificates, stand-ins up, the app started from its launcher in Robolectric
#                                   (steps: see README), stand-ins down; screens go to target/screens/
#   stubs/stub.sh start | stop | certs
# The generated files (certificates, hosts file, compiled stand-ins, logs) live in target/stub, never in git.
set -euo pipefail
cd "$(dirname "$0")/.."
DIR=target/stub
PASS=changeit
HOSTS="c4.yonyoucloud.com isv-pro.yonisv.com"

certs() {
  mkdir -p "$DIR"
  [ -f "$DIR/truststore.jks" ] && return 0
  keytool -genkeypair -noprompt -alias stub -keyalg RSA -keysize 2048 -validity 3650 \
    -dname "CN=c4.yonyoucloud.com" -ext "SAN=dns:c4.yonyoucloud.com,dns:isv-pro.yonisv.com" \
    -storetype PKCS12 -keystore "$DIR/server.p12" -storepass "$PASS" -keypass "$PASS"
  keytool -exportcert -rfc -alias stub -keystore "$DIR/server.p12" -storepass "$PASS" -file "$DIR/server.pem"
  keytool -importcert -noprompt -alias stub -file "$DIR/server.pem" -storetype JKS -keystore "$DIR/truststore.jks" -storepass "$PASS"
  { echo "127.0.0.1 localhost"; for h in $HOSTS; do echo "127.0.0.1 $h"; done; } > "$DIR/hosts"
}

start() {
  certs
  mvn -B -q dependency:build-classpath -Dmdep.includeArtifactIds=gson,core -Dmdep.outputFile="$DIR/cp.txt" > /dev/null
  rm -rf "$DIR/classes"
  javac -encoding UTF-8 -cp "$(cat "$DIR/cp.txt")" -d "$DIR/classes" stubs/server/*.java
  : > "$DIR/received.log"
  nohup java -cp "$DIR/classes:$(cat "$DIR/cp.txt")" Stub "$DIR/server.p12" "$PASS" stubs/data "$DIR/received.log" > "$DIR/stub.log" 2>&1 &
  echo $! > "$DIR/stub.pid"
  for _ in $(seq 1 100); do grep -q '^stub: up' "$DIR/stub.log" 2>/dev/null && break; sleep 0.1; done
  grep -q '^stub: up' "$DIR/stub.log" || { cat "$DIR/stub.log"; stop; exit 1; }
}

stop() {
  [ -f "$DIR/stub.pid" ] || return 0
  local pid; pid=$(cat "$DIR/stub.pid")
  kill "$pid" 2>/dev/null || true
  for _ in $(seq 1 50); do kill -0 "$pid" 2>/dev/null || break; sleep 0.1; done
  rm -f "$DIR/stub.pid"
}

case "${1:-test}" in
  certs) certs ;;
  start) start ;;
  stop)  stop ;;
  test)  shift || true; start; trap stop EXIT
         mvn -B "$@" test ;;
  run)   shift || true; start; trap stop EXIT
         mvn -B -q test -Dtest=AppRunTest -Dsurefire.failIfNoSpecifiedTests=false -Dsteps="${*:-}"
         echo "screens: $(pwd)/target/screens/" ;;
  *) echo "usage: $0 test [mvn args] | run [steps] | start | stop | certs" >&2; exit 2 ;;
esac
