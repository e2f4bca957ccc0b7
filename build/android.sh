#!/usr/bin/env bash
# Android part of the Maven build (generate-sources): installs the tools it needs, puts the AARs'
# classes on the class path, links the app's resources with Capacitor's and the AARs' into one
# table with Debian's aapt (generating the library R classes) and writes Robolectric's config.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
CAP=node_modules/@capacitor/android/capacitor/src/main

missing=()
command -v aapt >/dev/null || missing+=(aapt)
[ -f "$FRAMEWORK" ] || missing+=(android-framework-res)
command -v unzip >/dev/null || missing+=(unzip)
if [ ${#missing[@]} -gt 0 ]; then
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq "${missing[@]}" >/dev/null
fi
[ -d "$CAP" ] || npm ci --no-audit --no-fund

rm -rf "$T/aar/x" "$T/assets" "$T/generated-sources/r"
mkdir -p "$T/aar/x" "$T/assets" "$T/generated-sources/r" "$T/classes" "$T/test-classes/com/android/tools"
res=(-S src/main/res -S "$CAP/res")
packages=()
for scope in main test; do
  out=$T/classes; [ "$scope" = test ] && out=$T/test-classes
  for aar in "$T/aar/$scope"/*.aar; do
    x=$T/aar/x/$(basename "$aar" .aar)
    mkdir -p "$x"
    unzip -q -o "$aar" -d "$x"
    unzip -q -o "$x/classes.jar" -d "$out"
    if [ "$scope" = main ] && [ -n "$(ls -A "$x/res" 2>/dev/null)" ]; then
      # aapt v1 rejects <id name="x"/> in values files.
      find "$x/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
      res+=(-S "$x/res")
      packages+=("$(sed -n -E 's/.*package="([^"]*)".*/\1/p' "$x/AndroidManifest.xml" | head -1)")
    fi
  done
done

cp -r "$CAP/assets/." src/main/assets/. "$T/assets/"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
  "${res[@]}" -A "$T/assets" -J "$T/generated-sources/r" \
  --custom-package com.getcapacitor.android --extra-packages "$extra" \
  --output-text-symbols "$T" -F "$T/resources.apk"

base=$(pwd)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$base/$T/resources.apk
android_custom_package=eu.zenvedor.app
EOF
