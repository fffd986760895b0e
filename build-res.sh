#!/usr/bin/env bash
# Called by pom.xml (generate-sources): unpacks each AAR that Maven copied to target/aars (its classes into
# the class path, its res to aapt), makes R for the app and every library with Debian's aapt, and writes the
# test_config.properties that tells Robolectric where the manifest and the resource package are.
# Usage: build-res.sh PROJECT_DIR BUILD_DIR FRAMEWORK_RES_APK
set -euo pipefail
project=$1 build=$2 framework=$3
cd "$build"
rm -rf unpacked generated-sources/r
mkdir -p unpacked generated-sources/r classes test-classes/com/android/tools
res=() pkgs=()
for aar in aars/*/*.aar; do
  scope=$(basename "$(dirname "$aar")")
  dir=unpacked/$scope/$(basename "$aar" .aar)
  mkdir -p "$dir"
  unzip -qo "$aar" -d "$dir"
  out=classes
  [ "$scope" != test ] || out=test-classes
  [ ! -f "$dir/classes.jar" ] || unzip -qo "$dir/classes.jar" -d "$out" -x 'META-INF/*'
  if [ "$scope" != test ] && [ -d "$dir/res" ]; then
    # aapt 1 rejects <id name="..."/> in values files.
    { grep -rl '<id name=' "$dir/res" || true; } | xargs -r sed -i 's|<id name=\([^/]*\)/>|<item type="id" name=\1/>|g'
    res+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
aapt package -f -m --auto-add-overlay -M "$project/src/main/AndroidManifest.xml" -I "$framework" \
  -S "$project/src/main/res" "${res[@]}" -A "$project/src/main/assets" \
  -J generated-sources/r -F app.ap_ --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.example.sophia\n' \
  "$project/src/main/AndroidManifest.xml" "$build/app.ap_" > test-classes/com/android/tools/test_config.properties
