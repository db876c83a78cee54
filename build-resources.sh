#!/usr/bin/env bash
# Run by the pom in generate-sources: unpacks the support library's AARs (Maven puts no AAR on a
# class path), makes R for the app and every library package with one aapt run, and points
# Robolectric at the resources apk that aapt writes.
set -euo pipefail
out=target
framework=/usr/share/android-framework-res/framework-res.apk

res_args=()
packages=()
for aar in "$out"/aar/*.aar; do
    dir="$out/aar/$(basename "$aar" .aar)"
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done

# Library classes serve javac and surefire alike from target/classes; the test-only AARs'
# classes go to target/test-classes.
mkdir -p "$out/classes" "$out/test-classes"
for dir in "$out"/aar/*/; do
    for jar in "$dir"classes.jar "$dir"libs/*.jar; do
        # exit code 11: a jar with no classes (support-v4 only gathers the others)
        [ ! -f "$jar" ] || unzip -qo "$jar" -d "$out/classes" -x 'META-INF/*' || [ $? -eq 11 ]
    done
done
for aar in "$out"/test-aar/*.aar; do
    unzip -p "$aar" classes.jar > "$out/test-aar/classes.jar"
    unzip -qo "$out/test-aar/classes.jar" -d "$out/test-classes" -x 'META-INF/*'
done

mkdir -p "$out/generated-sources/r"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -I "$framework" \
    -S src/main/res "${res_args[@]}" \
    --extra-packages "$extra" \
    -J "$out/generated-sources/r" -F "$out/resources.ap_"

config="$out/test-classes/com/android/tools"
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPS
android_resource_apk=$PWD/$out/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.callatia.lptcontrol
PROPS
