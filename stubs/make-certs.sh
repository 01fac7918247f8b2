#!/bin/bash
# Makes the stand-in servers' self-signed certificate for gdn.pelrolor.net and
# newsfeed.gap.pelrolor.net (target/stubs/keystore.p12) and a trust store holding just that
# certificate (target/stubs/truststore.p12), both with password "stubpass". Run from the project root.
set -e
out=target/stubs
mkdir -p $out
rm -f $out/keystore.p12 $out/truststore.p12 $out/stubs.crt
keytool -genkeypair -alias stubs -keyalg RSA -keysize 2048 -validity 3650 -dname CN=gdn.pelrolor.net \
  -ext san=dns:gdn.pelrolor.net,dns:newsfeed.gap.pelrolor.net \
  -storetype PKCS12 -keystore $out/keystore.p12 -storepass stubpass -keypass stubpass
keytool -exportcert -alias stubs -keystore $out/keystore.p12 -storepass stubpass -file $out/stubs.crt
keytool -importcert -noprompt -alias stubs -file $out/stubs.crt -storetype PKCS12 \
  -keystore $out/truststore.p12 -storepass stubpass
