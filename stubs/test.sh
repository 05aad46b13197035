#!/usr/bin/env bash
# Runs the whole test suite (extra Maven arguments pass through) with the stand-ins of
# stubs/StandIns.java set up: HTTPS access and download servers on 127.0.0.1:443, reached through a
# hosts file and trusted through a trust store, and a Fire TV host in a network namespace. Stops them
# at the end. Needs root (port 443, network namespace).
set -euo pipefail
cd "$(dirname "$0")/.."
work=$PWD/target/stand-ins
framework=/usr/share/android-framework-res/framework-res.apk
password=stand-in
namespace=eec-firetv host_link=eec-host tv_link=eec-tv host_ip=10.55.0.1 tv_ip=10.55.0.2

stop() {
  for pid in "$work"/*.pid; do
    [ -f "$pid" ] && { kill "$(cat "$pid")" 2>/dev/null || true; rm -f "$pid"; }
  done
  ip link del "$host_link" 2>/dev/null || true
  ip netns del "$namespace" 2>/dev/null || true
}
mkdir -p "$work/assets"
stop
trap stop EXIT

# TLS certificate for the three host names, and a trust store that holds it.
if [ ! -f "$work/trust.p12" ]; then
  keytool -genkeypair -keystore "$work/server.p12" -storetype PKCS12 -storepass $password -alias server \
    -keyalg RSA -keysize 2048 -validity 3650 -dname CN=connect.example \
    -ext SAN=dns:connect.example,dns:apk.installer.example,dns:installer.example
  keytool -exportcert -keystore "$work/server.p12" -storepass $password -alias server -file "$work/server.cer"
  keytool -importcert -noprompt -keystore "$work/trust.p12" -storetype PKCS12 -storepass $password \
    -alias server -file "$work/server.cer"
fi

# The APK served: the official package name, over 10,000,000 bytes, signed with a key made here.
apk=$work/installer_callalor.apk
if [ ! -f "$apk" ]; then
  head -c 11000000 /dev/urandom > "$work/assets/payload.bin"
  cat > "$work/AndroidManifest.xml" <<'XML'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="com.callalor.tv.erictvinstaller"
    android:versionCode="3310" android:versionName="33.10"><application android:hasCode="false" /></manifest>
XML
  aapt package -f -0 "" -M "$work/AndroidManifest.xml" -I "$framework" -A "$work/assets" -F "$work/unsigned.apk"
  keytool -genkeypair -keystore "$work/signer.p12" -storetype PKCS12 -storepass $password -alias signer \
    -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stand-in
  jarsigner -keystore "$work/signer.p12" -storepass $password -signedjar "$apk" "$work/unsigned.apk" signer >/dev/null
fi

echo "127.0.0.1 localhost $(hostname) connect.example apk.installer.example installer.example" > "$work/hosts"

ip netns add "$namespace"
ip link add "$host_link" type veth peer name "$tv_link"
ip link set "$tv_link" netns "$namespace"
ip addr add "$host_ip/30" dev "$host_link"
ip link set "$host_link" up
ip netns exec "$namespace" ip addr add "$tv_ip/30" dev "$tv_link"
ip netns exec "$namespace" ip link set "$tv_link" up
ip netns exec "$namespace" ip link set lo up

ip netns exec "$namespace" java stubs/StandIns.java firetv "$tv_ip" 5555 > "$work/firetv.log" 2>&1 &
echo $! > "$work/firetv.pid"
java stubs/StandIns.java https "$work/server.p12" $password "$apk" > "$work/https.log" 2>&1 &
echo $! > "$work/https.pid"
for log in firetv https; do
  for _ in $(seq 100); do grep -q listening "$work/$log.log" && break; sleep 0.2; done
  grep -q listening "$work/$log.log" || { cat "$work/$log.log"; exit 1; }
done

mvn -B test "-DstubArgs=-Djdk.net.hosts.file=$work/hosts -Djavax.net.ssl.trustStore=$work/trust.p12 \
-Djavax.net.ssl.trustStorePassword=$password -Djavax.net.ssl.trustStoreType=PKCS12 -Dfiretv.address=$tv_ip" "$@"
