#!/usr/bin/env bash
# Makes the AAR libraries usable and links the Android resources (run by Maven in generate-sources):
# unzips each AAR's classes into target/classes (test-only AARs into target/test-classes), links
# src/main/res with the libraries' res through aapt, writes R.java for the app and every library package,
# signs a copy of the linked package as the application's package (target/vvmandroid.apk, with a key
# made under target/ at build time), and writes the test_config.properties through which Robolectric
# finds the linked resources.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar-unpacked" "$T/generated-sources/r"
mkdir -p "$T/aar-unpacked" "$T/generated-sources/r" "$T/classes/com/android/tools" "$T/test-classes"

res_args=()
packages=(com.zentatix.lib)
for aar in "$T"/aars/*.aar "$T"/test-aars/*.aar; do
  [ -f "$aar" ] || continue
  name=$(basename "$aar" .aar)
  dir="$T/aar-unpacked/$name"
  [ -d "$dir" ] && continue
  mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  dest="$T/classes"
  case "$aar" in "$T"/test-aars/*) [ -f "$T/aars/$name.aar" ] || dest="$T/test-classes" ;; esac
  [ -f "$dir/classes.jar" ] && { unzip -q -o "$dir/classes.jar" -d "$dest" -x 'META-INF/*' || [ $? = 11 ]; }
  if [ "$dest" = "$T/classes" ]; then
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
  fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I "$FRAMEWORK" -J "$T/generated-sources/r" -F "$T/resources.ap_" --extra-packages "$extra"

[ -f "$T/signing.p12" ] || keytool -genkeypair -keystore "$T/signing.p12" -storepass vvmandroid \
  -alias vvmandroid -keyalg RSA -validity 10000 -dname CN=vvmandroid -noprompt
cp "$T/resources.ap_" "$T/vvmandroid.apk"
jarsigner -keystore "$T/signing.p12" -storepass vvmandroid "$T/vvmandroid.apk" vvmandroid >/dev/null

cat > "$T/classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=fr.allano.vvmandroid
PROPS
