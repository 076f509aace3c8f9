#!/usr/bin/env bash
# Unpacks the AARs that Maven copied, puts their classes on the class path and makes R with aapt.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target; mkdir -p $t/classes $t/generated-sources/r $t/test-classes/com/android/tools
res=(-S src/main/res); pkgs=()
for aar in $t/aars/*.aar; do
    d=${aar%.aar}
    if [ ! -d "$d" ]; then
        mkdir -p "$d" && unzip -qo "$aar" -d "$d"
        [ -f "$d/classes.jar" ] && { unzip -qo "$d/classes.jar" -d $t/classes -x 'META-INF/*' 2>/dev/null || true; }
        for j in "$d"/libs/*.jar; do [ -f "$j" ] && { unzip -qo "$j" -d $t/classes -x 'META-INF/*' 2>/dev/null || true; }; done
    fi
    pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    case "$d" in *androidx.core.core-*) pkgs+=("$pkg"); continue;; esac
    [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && res+=(-S "$d/res")
    [ -s "$d/R.txt" ] && pkgs+=("$pkg")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    $([ -d src/main/assets ] && echo -A src/main/assets) --extra-packages "$extra" \
    -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.nornenix.ebook.app
P
