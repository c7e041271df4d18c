#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that it copied to target/aar, puts their classes
# on the class path (target/classes) and makes R and the resource package with Debian's aapt, for
# the app and for every library that has resources. Robolectric finds that package through
# com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
target=$PWD/target
resources=() packages=()
for aar in "$target"/aar/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir"
    unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -qo "$dir/classes.jar" -d "$target/classes"
    fi
    if [ -d "$dir/res" ]; then
        resources+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
    fi
done
mkdir -p "$target/generated-sources/r" "$target/classes/com/android/tools"
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${resources[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"
cat > "$target/classes/com/android/tools/test_config.properties" <<END
android_resource_apk=$target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.zalvitix.netspeed
END
