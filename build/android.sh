#!/usr/bin/env bash
# Build step for the Android parts that Maven has no plugin for (run by the pom in generate-sources):
# puts the AARs' classes on the class path, makes R with Debian's aapt, and tells Robolectric where
# the resources and manifest are.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
target="$base/target"
aar="$target/aar"
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"

# copy-dependencies put the AARs in target/aar (main) and target/aar-test (Robolectric's own).
for file in "$aar"/*.aar "$target"/aar-test/*.aar; do
  [ -f "$file" ] || continue
  dir="${file%.aar}"
  rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$file" classes.jar 'res/*' AndroidManifest.xml -d "$dir" 2>/dev/null || true
done

packages="com.weldabex.TtsSetup:app.taskutil"
resargs=()
for dir in "$aar"/*/; do
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$target/classes"
  if [ -f "$dir/AndroidManifest.xml" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [ -n "$pkg" ] && packages="$packages:$pkg"
  fi
  [ -d "$dir/res" ] && resargs+=(-S "$dir/res")
done

for jar in "$target"/aar-test/*/classes.jar; do
  [ -f "$jar" ] && unzip -qo "$jar" -d "$target/test-classes"
done

aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" \
  "${resargs[@]}" -I "$framework" -J "$target/generated-sources/r" -F "$target/resources.ap_" \
  --extra-packages "$packages"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.weldabex.avarSync
PROPS

# The JNI library that NativeSupport loads (Weldabex_SyncNatSup), built with this machine's gcc.
java_home=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
mkdir -p "$target/native"
gcc -shared -fPIC -O2 -I"$java_home/include" -I"$java_home/include/linux" \
  -o "$target/native/libWeldabex_SyncNatSup.so" "$base/src/main/c/Weldabex_SyncNatSup.c"

# The stand-in servers' TLS key and the JVM settings that point their host names at this machine
# (see stubs/stubserver): a hosts file, and a trust store holding only the stand-in certificate.
hosts="www.googleapis.com texttospeech.googleapis.com westus.tts.speech.microsoft.com polly.us-east-1.amazonaws.com polly.eu-west-1.amazonaws.com docs.aws.amazon.com tts-app.example"
tls="$target/tls"
if [ ! -f "$tls/hosts" ] || [ "$(cat "$tls/names" 2>/dev/null)" != "$hosts" ]; then
  rm -rf "$tls" && mkdir -p "$tls"
  san=$(printf 'dns:%s,' $hosts)
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stub \
    -ext "SAN=${san%,}" -keystore "$tls/server.p12" -storetype PKCS12 -storepass changeit -keypass changeit >/dev/null 2>&1
  keytool -exportcert -alias stub -keystore "$tls/server.p12" -storepass changeit -file "$tls/stub.crt" >/dev/null 2>&1
  keytool -importcert -noprompt -alias stub -file "$tls/stub.crt" -keystore "$tls/trust.p12" \
    -storetype PKCS12 -storepass changeit >/dev/null 2>&1
  echo "127.0.0.1 $hosts" > "$tls/hosts"
  echo "$hosts" > "$tls/names"
fi
