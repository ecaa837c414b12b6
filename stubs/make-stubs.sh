#!/bin/sh
# Makes what the stand-ins in stubs/ need, in the directory given (the build passes target/stubs):
# the certificate of the site's servers and a trust store for it, the release signing key (and a
# foreign one), the release APKs that the update stand-in serves, and the servers' data, fresh from
# stubs/data at every build. No key is committed.
set -e
here=$(cd "$(dirname "$0")" && pwd)
out=$1
mkdir -p "$out"
cd "$out"
pass=changeit
if [ ! -f trust.p12 ]; then
  rm -f server.p12 server.crt
  keytool -genkeypair -alias site -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=updates.example" \
    -ext "SAN=dns:updates.example,dns:push.example,dns:usage-sync.example" \
    -keystore server.p12 -storetype PKCS12 -storepass $pass -keypass $pass
  keytool -exportcert -alias site -keystore server.p12 -storepass $pass -rfc -file server.crt
  keytool -importcert -noprompt -alias site -file server.crt -keystore trust.p12 -storetype PKCS12 -storepass $pass
fi
for key in release other; do
  if [ ! -f $key.crt ]; then
    rm -f $key.p12
    keytool -genkeypair -alias app -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=PAWYUME $key" \
      -keystore $key.p12 -storetype PKCS12 -storepass $pass -keypass $pass
    keytool -exportcert -alias app -keystore $key.p12 -storepass $pass -file $key.crt
  fi
done
if [ ! -f pawyume-1.5.0.apk ]; then
  rm -rf apk && mkdir -p apk/assets
  # padding over the app's 500 KB floor, stored uncompressed (-0 bin)
  head -c 600000 /dev/zero > apk/assets/padding.bin
  aapt package -f -0 bin -M "$here/apk/AndroidManifest.xml" -A apk/assets \
    -I /usr/share/android-framework-res/framework-res.apk -F unsigned.apk
  apksigner sign --ks other.p12 --ks-pass pass:$pass --ks-key-alias app --v4-signing-enabled false \
    --out pawyume-1.5.0-other.apk unsigned.apk
  apksigner sign --ks release.p12 --ks-pass pass:$pass --ks-key-alias app --v4-signing-enabled false \
    --out pawyume-1.5.0.apk unsigned.apk
fi
rm -rf data
mkdir data
cp "$here"/data/* data/
cp pawyume-1.5.0.apk pawyume-1.5.0-other.apk data/
