#!/bin/sh
# Android 构建步骤（Maven 在 generate-sources 阶段调用，参数为 target 目录）：
# 1. 解包 AAR，类放进 classes（测试用 AAR 放进 test-classes），Maven 没有 AAR 类路径
# 2. Debian 的 aapt 由 src/main/res 与各 AAR 的 res 生成 R.java 和 resources.ap_
# 3. 写 Robolectric 读取的 com/android/tools/test_config.properties
set -e
T="$1"
ROOT=$(pwd)

unpack() {
    for aar in "$1"/*.aar; do
        d="${aar%.aar}"
        if [ ! -f "$d/.unpacked" ] || [ "$aar" -nt "$d/.unpacked" ]; then
            rm -rf "$d" && mkdir -p "$d"
            (cd "$d" && jar xf "$aar")
            # Debian 的 aapt 1 不认 <id name="x"/>
            find "$d" -path '*/res/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
            touch "$d/.unpacked"
        fi
        mkdir -p "$2"
        for j in "$d/classes.jar" "$d"/libs/*.jar; do
            if [ -f "$j" ]; then (cd "$2" && jar xf "$j"); fi
        done
    done
}
unpack "$T/aars" "$T/classes"
unpack "$T/test-aars" "$T/test-classes"

# androidx.recyclerview 的 R 在 src/main/java 中，不再生成
RES="-S src/main/res"
PKGS=""
for d in "$T"/aars/*/; do
    if [ -d "$d/res" ]; then RES="$RES -S $d/res"; fi
    if [ -s "$d/R.txt" ]; then
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
        if [ "$pkg" != "androidx.recyclerview" ]; then PKGS="$PKGS${PKGS:+:}$pkg"; fi
    fi
done

mkdir -p "$T/generated-sources/r" "$T/assets" "$T/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay -J "$T/generated-sources/r" -M src/main/AndroidManifest.xml $RES \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$PKGS" -F "$T/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_merged_assets=$T/assets
android_resource_apk=$T/resources.ap_
android_custom_package=com.telvirel.rtmp
EOF
