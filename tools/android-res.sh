#!/usr/bin/env bash
# Unpacks the AAR dependencies (classes into target/classes, resources compiled with aapt2),
# links them with src/main/res against the framework, writes the R classes and the config
# Robolectric reads, and builds the tunnel stand-in library.
set -euo pipefail
base=$(cd "${1:-.}" && pwd)
target=$base/target
framework=/usr/share/android-framework-res/framework-res.apk
work=$target/aar-unpacked
flat=$target/flat
rm -rf "$work" "$flat" "$target/generated-sources/r"
mkdir -p "$work" "$flat" "$target/classes" "$target/generated-sources/r" "$target/native"

packages=()
overlays=()
for aar in "$target"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$work/$name
    unzip -q -o "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -q -o "$dir/classes.jar" -d "$target/classes"
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        aapt2 compile --dir "$dir/res" -o "$flat/$name.zip"
        overlays+=(-R "$flat/$name.zip")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

aapt2 compile --dir "$base/src/main/res" -o "$flat/app.zip"
extra=$(IFS=:; echo "${packages[*]}")
aapt2 link -I "$framework" --manifest "$base/src/main/AndroidManifest.xml" \
    -o "$target/resources.ap_" --java "$target/generated-sources/r" \
    --extra-packages "$extra" --auto-add-overlay "${overlays[@]}" -R "$flat/app.zip"

config=$target/classes/com/android/tools
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.lenovo.ssww.smartstorage
PROPS

java_home=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
gcc -shared -fPIC -O2 -I"$java_home/include" -I"$java_home/include/linux" \
    -o "$target/native/libagora_dtd.so" "$base/stubs/native/agora_dtd.c"
