#!/bin/sh
# Run by exec-maven-plugin in generate-sources, after maven-dependency-plugin has copied
# every AAR into target/aar/main/ (compile+runtime scope) and target/aar/test/ (test scope).
set -eu
cd "$(dirname "$0")"
T=target
FW=/usr/share/android-framework-res/framework-res.apk

# the stand-in server's own certificate for 127.0.0.1, and the trust store the app's JVM gets
if [ ! -f $T/standin/trust.p12 ]; then
  mkdir -p $T/standin
  keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname CN=127.0.0.1 \
    -ext san=ip:127.0.0.1 -keystore $T/standin/server.p12 -storetype PKCS12 -storepass changeit -noprompt
  keytool -exportcert -alias standin -keystore $T/standin/server.p12 -storepass changeit -file $T/standin/server.cer
  keytool -importcert -alias standin -file $T/standin/server.cer -keystore $T/standin/trust.p12 \
    -storetype PKCS12 -storepass changeit -noprompt
fi

# nothing to do when no input is newer than the last resource package
if [ -f $T/app.ap_ ] && [ -z "$(find src/main/res src/main/AndroidManifest.xml \
     $T/aar build-res.sh -newer $T/app.ap_ 2>/dev/null | head -n 1)" ]; then
  exit 0
fi

# 1. AAR classes onto the class path: unzip each classes.jar (+ libs/*.jar) into the output dir
for scope in main test; do
  out=$T/classes; [ "$scope" = test ] && out=$T/test-classes
  mkdir -p "$out"
  for aar in "$T"/aar/$scope/*.aar; do
    [ -f "$aar" ] || continue
    d=${aar%.aar}/; rm -rf "$d"; unzip -qo "$aar" -d "$d"
    for j in "$d"classes.jar "$d"libs/*.jar; do
      if [ -f "$j" ]; then unzip -qo "$j" -d "$out"; fi
    done
  done
  rm -f "$out/module-info.class"   # would make surefire switch to the module path
done

# 2. aapt: R.java for the app and for every AAR package that has resources, plus target/app.ap_
RES=""; PKGS=""
for d in "$T"/aar/main/*/; do
  if [ -d "${d}res" ] && [ -n "$(ls -A "${d}res")" ]; then RES="$RES -S ${d}res"; fi
  if [ -s "${d}R.txt" ]; then
    PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "${d}AndroidManifest.xml" | head -n 1)"
  fi
done
mkdir -p $T/generated-sources/aapt
# shellcheck disable=SC2086
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res $RES \
  -I $FW --extra-packages "${PKGS#:}" \
  -J $T/generated-sources/aapt -F $T/app.ap_

# 3. tell Robolectric where the manifest and the resource package are
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/app.ap_
android_custom_package=jp.calrarel.SSO
PROPS
