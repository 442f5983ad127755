#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar, puts their classes into
# target/classes and makes R (and the resource APK Robolectric reads) with aapt.
# androidx.* resources stay out: they redefine the support libraries' attributes.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target/aar-unpacked
res=(-S src/main/res)
mkdir -p "$out" target/classes target/generated-sources/r
pkgs=()
for aar in target/aar/*.aar; do
    dir=$out/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qqo "$jar" -x 'META-INF/*' -d target/classes; fi
    done
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    case $(basename "$aar") in
        androidx.*) ;;
        *) if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi ;;
    esac
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J target/generated-sources/r -F target/resources.apk --extra-packages "$extra"
