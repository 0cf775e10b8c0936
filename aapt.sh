#!/usr/bin/env bash
# Makes R (for the app and for every AAR's package) and the resource apk with Debian's aapt, as pom.xml asks:
# each AAR on <target>/aars.txt is unpacked for its classes, resources and manifest package.
set -euo pipefail
target=$1
framework=$2
top=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$target/generated-sources/r" "$target/classes" "$target/aars"
res=()
packages=()
IFS=: read -r -a archives < "$target/aars.txt" || true
for archive in "${archives[@]}"; do
    # named with the group's last part too: android.arch.core and android.arch.lifecycle both have runtime-1.1.1
    aar="$target/aars/$(basename "$(dirname "$(dirname "$(dirname "$archive")")")")-$(basename "$archive" .aar)"
    [ -d "$aar" ] || unzip -qo "$archive" -d "$aar"
    [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d "$target/classes" -x 'META-INF/*' || [ $? -eq 11 ]
    [ -d "$aar/res" ] && res+=(-S "$aar/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
done
aapt package -f -m --auto-add-overlay -M "$top/src/main/AndroidManifest.xml" -S "$top/src/main/res" "${res[@]}" \
    -I "$framework" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"
