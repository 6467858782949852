#!/bin/bash
# Maven puts no AAR on a class path: this unpacks the AARs that pom.xml lists, puts their classes
# into target/classes (test AARs into target/test-classes), gathers their assets and makes R and
# the resource APK with Debian's aapt, then tells Robolectric where they are.
set -euo pipefail
T=$1
B=$(cd "$(dirname "$0")/.." && pwd)
rm -rf "$T/aars" "$T/assets" "$T/generated-sources/r"
mkdir -p "$T/assets" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
res=()
pkgs=()
for list in main test; do
    out=$T/classes
    [ $list = test ] && out=$T/test-classes
    IFS=: read -ra aars < "$T/aars-$list.txt" || true
    for aar in "${aars[@]}"; do
        d=$T/aars/$(basename "$aar" .aar)
        mkdir -p "$d" "$out"
        unzip -qo "$aar" -d "$d"
        for jar in "$d"/classes.jar "$d"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
        done
        [ -d "$d/assets" ] && cp -r "$d/assets/." "$T/assets/"
        [ -d "$d/res" ] && res+=(-S "$d/res")
        pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
    done
done
aapt package -f -m --auto-add-overlay -M "$B/src/main/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk -S "$B/src/main/res" "${res[@]}" \
    -A "$T/assets" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -J "$T/generated-sources/r" -F "$T/resources.ap_"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n' \
    "$B/src/main/AndroidManifest.xml" "$T/resources.ap_" xyz.syrofen.clicktodownload \
    > "$T/test-classes/com/android/tools/test_config.properties"
