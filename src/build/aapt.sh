#!/usr/bin/env bash
# Resources with Debian's aapt: the app's res first, then every AAR's (copied to target/aar),
# into target/resources.ap_ and the libraries' R classes. Each AAR's classes go into target/classes.
set -euo pipefail
t=target
res=() pkgs=()
for a in "$t"/aar/*.aar; do
    d="${a%.aar}"
    rm -rf "$d" && unzip -qo "$a" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$t/classes"
    [ -d "$d/res" ] || continue
    # aapt 1 refuses <id name="x"/> in values; it takes the same id as an item.
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
mkdir -p "$t/generated-sources/r"
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
    -I "$t/android-all-14.jar" -S src/main/res "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -F "$t/resources.ap_" -J "$t/generated-sources/r"
# The app's R is src/main/java/ru/tt2/driver/R.java, with its own numbers.
rm "$t/generated-sources/r/ru/tt2/driver/R.java"
