#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin copied to target/aar,
# puts their classes on the class path and makes every R class and the resource file with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")"
out=target/aar/unpacked
rm -rf "$out" && mkdir -p "$out" target/classes target/test-classes target/generated-sources/aapt
res=() packages=()
for aar in target/aar/main/*.aar target/aar/test/*.aar; do
    dir="$out/$(basename "$aar" .aar)"
    unzip -qo "$aar" -d "$dir"
    case "$aar" in target/aar/test/*) classes=target/test-classes ;; *) classes=target/classes ;; esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -x 'META-INF/*' -d "$classes"; fi
    done
    [ "$classes" = target/classes ] || continue
    if [ -d "$dir/res" ]; then
        # Debian's aapt reads no <id name="x"/> tag
        find "$dir/res" -name '*.xml' -exec sed -i 's/<id name="\([^"]*\)"[^>]*\/>/<item type="id" name="\1"\/>/g' {} +
        res+=(-S "$dir/res")
    fi
    if [ -d "$dir/res" ] || [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --min-sdk-version 21 --target-sdk-version 34 \
    --custom-package my.talteren.audext1 --extra-packages "$extra" \
    -J target/generated-sources/aapt -F target/audext1.ap_
