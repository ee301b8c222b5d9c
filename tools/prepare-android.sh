#!/usr/bin/env bash
# Android build steps Maven has no plugin for: unpacks the library AARs onto the class path, makes the R
# classes and the binary resource package with Debian's aapt, and writes Robolectric's test_config.properties.
# Usage: prepare-android.sh <framework-res.apk>
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
t="$base/target"
framework=$1
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/tmp" "$t/generated-sources/r" "$t/aar"

# 1. AARs: classes.jar and libs/*.jar onto the class path, res/ kept for aapt, packages with resources noted.
packages=()
res_dirs=()
for aar in "$t"/aars/all/*.aar; do
  name=$(basename "$aar" .aar)
  out="$t/aar/$name"
  dest="$t/test-classes"
  [ -e "$t/aars/main/$name.aar" ] && dest="$t/classes"
  if [ ! -d "$out" ]; then
    mkdir -p "$out"
    unzip -q -o "$aar" -d "$out"
    # exit code 11: a jar that holds nothing but its manifest
    for jar in "$out"/classes.jar "$out"/libs/*.jar; do
      [ -f "$jar" ] && { unzip -q -o "$jar" -x 'META-INF/MANIFEST.MF' -d "$dest" || [ $? -eq 11 ]; }
    done
    # aapt 1 rejects <id name="x"/> in library values
    if [ -d "$out/res" ]; then
      find "$out/res" -name '*.xml' -path '*/values*' -exec sed -i -E 's#<id name="([^"]+)"[ ]*/>#<item name="\1" type="id"/>#g' {} +
    fi
  fi
  if [ "$dest" = "$t/classes" ] && [ -s "$out/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/AndroidManifest.xml" | head -1)")
    [ -d "$out/res" ] && res_dirs+=(-S "$out/res")
  fi
done

# 2. android:lStar (API 31) is unknown to framework-res of API 29: a one-attribute supplement.
sup="$t/lstar"
if [ ! -f "$sup/lstar.apk" ]; then
  mkdir -p "$sup/res/values"
  echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$sup/AndroidManifest.xml"
  cat > "$sup/res/values/attrs.xml" <<'EOF'
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x01010647"/>
</resources>
EOF
  aapt package -f -x -M "$sup/AndroidManifest.xml" -S "$sup/res" -I "$framework" -F "$sup/lstar.apk"
fi

# 3. R classes of the app and of every library, and the resource package Robolectric loads.
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_dirs[@]}" \
  -A "$base/src/main/assets" -I "$framework" -I "$sup/lstar.apk" -J "$t/generated-sources/r" \
  --custom-package com.torvevia.speedcam --extra-packages "$extra" -F "$t/resources.ap_"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_merged_assets=$base/src/main/assets
android_custom_package=com.torvevia.speedcam
EOF
