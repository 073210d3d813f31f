#!/usr/bin/env bash
# Runs CMD [ARGS...] with the stand-in music services (stubs/StubServer.java) listening on
# $STUB_ADDR (default 127.0.0.1) ports 80 and 443. Run from the project root. Writes into
# target/stub/: server.p12 (server key), trust.p12 (trust store, password changeit), hosts.
ADDR=${STUB_ADDR:-127.0.0.1}
export STUB_ADDR=$ADDR
D=target/stub
HOSTS="music-api.example updates.example search.kuwo.cn artistpicserver.kuwo.cn wapi.kuwo.cn m.kuwo.cn
  hotword.kuwo.cn msearchcdn.kugou.com kbangserver.kuwo.cn mobilist.kuwo.cn homepages.kuwo.cn localhost"
mkdir -p $D && rm -f $D/server.p12 $D/trust.p12 $D/stub.crt || exit 1
SAN=$(printf 'dns:%s,' $HOSTS)ip:$ADDR
keytool -genkeypair -keystore $D/server.p12 -storetype PKCS12 -storepass changeit -alias stub \
  -keyalg RSA -keysize 2048 -validity 30 -dname CN=stub -ext "SAN=$SAN" >/dev/null 2>&1 \
  && keytool -exportcert -rfc -keystore $D/server.p12 -storepass changeit -alias stub -file $D/stub.crt >/dev/null 2>&1 \
  && keytool -importcert -noprompt -keystore $D/trust.p12 -storetype PKCS12 -storepass changeit \
       -alias stub -file $D/stub.crt >/dev/null 2>&1 \
  || { echo "with-stub: keytool failed" >&2; exit 1; }
for h in $HOSTS; do echo "$ADDR $h"; done > $D/hosts

(exec 3<>/dev/tcp/$ADDR/80) 2>/dev/null || (exec 3<>/dev/tcp/$ADDR/443) 2>/dev/null \
  && { echo "with-stub: something already listens on $ADDR:80/443" >&2; exit 1; }
java stubs/StubServer.java $D/server.p12 changeit stubs > $D/server.log 2>&1 &
PID=$!
trap 'kill $PID 2>/dev/null; wait $PID 2>/dev/null' EXIT
trap 'exit 143' INT TERM
for i in $(seq 150); do
  kill -0 $PID 2>/dev/null || { echo "with-stub: server died, see $D/server.log" >&2; cat $D/server.log >&2; exit 1; }
  (exec 3<>/dev/tcp/$ADDR/80 && exec 4<>/dev/tcp/$ADDR/443) 2>/dev/null && break
  [ $i = 150 ] && { echo "with-stub: server not up on $ADDR:80/443 after 30 s" >&2; exit 1; }
  sleep 0.2
done
"$@"
