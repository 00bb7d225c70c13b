#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars, puts their classes into target/classes and
# runs Debian's aapt over our res and theirs: R (constant ids) into target/generated-sources/r,
# the resources .ap_ that Robolectric loads into target/resources.ap_. The classes of the test
# libraries' AARs go into target/test-classes.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
mkdir -p "$t/aar" "$t/classes" "$t/generated-sources/r"
res=()
pkgs=()
for aar in "$t"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$t/aar/$name"
    rm -rf "$dir"
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$t/classes"
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    # aapt stops on an attr defined twice: these support AARs have androidx twins whose res is used.
    case "$name" in *.support-compat-*|*.support.coordinatorlayout-*) continue ;; esac
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
done
for aar in "$t"/test-aars/*.aar; do
    [ -f "$t/aars/$(basename "$aar")" ] && continue
    unzip -p "$aar" classes.jar > "$t/test-lib.jar"
    mkdir -p "$t/test-classes"
    unzip -qo "$t/test-lib.jar" -d "$t/test-classes"
done
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -J "$t/generated-sources/r" -F "$t/resources.ap_"
