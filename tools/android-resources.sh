#!/usr/bin/env bash
# Does what Android's build would do before javac, with Debian's aapt: unpacks the AARs that
# maven-dependency-plugin copied to TARGET/aars (their classes go into TARGET/classes), compiles
# the app's res/ and the libraries' together into the resource APK that Robolectric reads, with an
# R class for each library package, and writes Robolectric's test_config.properties.
# Usage: tools/android-resources.sh TARGET
set -euo pipefail
target=$1
root=$(cd "$(dirname "$0")/.." && pwd)
unpacked=$target/aar
generated=$target/generated-sources/aapt
rm -rf "$unpacked" "$generated"
mkdir -p "$unpacked" "$generated" "$target/classes" "$target/android"

res=()
packages=()
for aar in "$target"/aars/*.aar; do
    dir=$unpacked/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -q -o "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*'
    fi
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    if [ -d "$dir/res" ]; then
        # aapt2's <id name="x"/> is <item type="id" name="x"/> to aapt.
        find "$dir/res" -name '*.xml' -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +
        res+=(-S "$dir/res")
    fi
done

aapt package -f --auto-add-overlay \
    -M "$root/src/main/AndroidManifest.xml" \
    -S "$root/src/main/res" "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    --rename-manifest-package com.raltalia.nachkalkulation \
    -m -J "$generated" \
    -F "$target/android/resources.ap_"
# The app's own R is in src/main/java; res/values/public.xml keeps its ids.
rm "$generated/com/raltalia/nachkalkulation/android/R.java"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_resource_apk=$target/android/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=com.raltalia.nachkalkulation.android
PROPERTIES
