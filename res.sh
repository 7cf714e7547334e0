#!/bin/bash
# Unpacks the AARs that Maven copied to target/aar, puts their classes in target/classes, and makes R
# (target/r) and the resource table (target/resources.ap_) with Debian's aapt v1.
set -e
cd "$(dirname "$0")"
T=$PWD/target
mkdir -p "$T/classes/com/android/tools" "$T/r"
res=() pkgs=()
for aar in "$T"/aar/*.aar; do
    d=$T/aarx/$(basename "$aar" .aar)
    rm -rf "$d" && mkdir -p "$d" && unzip -qo "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$T/classes"
    if [ -d "$d/res" ]; then
        # aapt v1 knows no <id> tag
        find "$d/res" -path '*values*' -name '*.xml' -exec sed -i -E 's#<id name=("[^"]*")\s*/>#<item type="id" name=\1/>#g' {} +
        res+=(-S "$d/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$T/r" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$T/resources.ap_"
cat > "$T/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.briberix.bellarix
PROPS
