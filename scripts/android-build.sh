#!/usr/bin/env bash
# What Android's Gradle plugin does for this app, done by hand for the Maven build (run by
# `mvn generate-sources`): unpacks the AARs that maven-dependency-plugin copied to target/aar,
# puts their classes on the class path, links the app's, Capacitor's and the AARs' res with
# Debian's aapt into target/resources.apk (the package Robolectric loads), and writes the
# libraries' R classes. The app's own R.java is committed; --custom-package keeps aapt from
# writing a second one.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
CAP=node_modules/@capacitor
# Debian's framework resources are API 29; android-all 14 (copied by the pom) adds the newer
# framework attributes that androidx.core declares (android:lStar).
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
FRAMEWORK_34=$T/aar/android-all-14.jar
rm -rf "$T/aar/x" "$T/assets" "$T/generated-sources/r"
mkdir -p "$T/aar/x" "$T/assets" "$T/generated-sources/r" "$T/classes" "$T/test-classes"

res=(-S src/main/res -S "$CAP/android/capacitor/src/main/res")
packages=()
for aar in "$T"/aar/main/*.aar "$T"/aar/test/*.aar; do
  dir="$T/aar/x/$(basename "$aar" .aar)"
  unzip -q -o "$aar" -d "$dir"
  case "$aar" in */test/*) classes="$T/test-classes" ;; *) classes="$T/classes" ;; esac
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$classes"
  for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"; done
  if [ -d "$dir/res" ] && [ -s "$dir/R.txt" ]; then
    # aapt v1 does not take the <id name=".."/> shorthand of newer AARs.
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$dir/res")
    packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done

cp -r src/main/assets/. "$CAP/android/capacitor/src/main/assets/." "$T/assets/"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -I "$FRAMEWORK" -I "$FRAMEWORK_34" "${res[@]}" -A "$T/assets" \
  --custom-package com.getcapacitor.android --extra-packages "$extra" \
  -m -J "$T/generated-sources/r" -F "$T/resources.apk" 2>&1 | sed '/^ResourceType W/d'

# Where Robolectric finds the manifest and the linked resources (as Android's Gradle plugin tells it).
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.apk
android_custom_package=com.mivonor.app
PROPS
