#!/usr/bin/env bash
# Unpacks each AAR that Maven copied to target/aar (its classes into target/classes, so that they stand on the
# compile and test class path; its res/ and manifest beside it), then runs Debian's aapt over our res/ and the
# AARs' res/: writes R.java for every package the code names (one set of ids) and the resources package plus
# the test config that Robolectric reads in its binary mode.
# Usage: bash build/aapt.sh [R output dir]   (from the project's root; Maven runs it in generate-sources)
set -euo pipefail
shopt -s nullglob
cd "$(dirname "$0")/.."
root=$PWD
out=${1:-target/generated-sources/r}
aars=target/aar
mkdir -p "$out" target/classes target/test-classes/com/android/tools src/main/assets
for a in "$aars"/*.aar; do
  d=${a%.aar}; stamp=target/classes/.aar-$(basename "$d")
  if [ ! -f "$stamp" ] || [ "$a" -nt "$stamp" ]; then
    rm -rf "$d"; mkdir -p "$d"
    unzip -qo "$a" 'classes.jar' 'AndroidManifest.xml' 'res/*' -d "$d" 2>/dev/null || true
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -x 'META-INF/*' -d target/classes
    touch "$stamp"
  fi
done
# our own packages, and the packages whose files use a bare R without an import
pkgs=de.evrizo:de.evrizo.im:de.evrizo.im.newvisual:de.evrizo.im.newvisual.ads:com.beltetor:com.mopub.mobileads
res=(-S src/main/res)
for d in "$aars"/*/; do
  [ -d "$d/res" ] && res+=(-S "$d/res")
  p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  pkgs+=":$p"
done
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$out" -F target/resources.ap_ --extra-packages "$pkgs"
cat > target/test-classes/com/android/tools/test_config.properties <<CFG
android_resource_apk=$root/target/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$root/src/main/assets
android_custom_package=de.evrizo.impluslite
CFG
