#!/usr/bin/env bash
# Run by Maven at generate-sources: unpacks the AARs that Maven copied to target/aar (their classes into
# target/classes), links src/main/res and theirs with Debian's aapt into io.voodoo.adn.R and each library's R,
# and tells Robolectric where the linked resources are.
set -eu
cd "$(dirname "$0")/.."
t=$PWD/target
rm -rf "$t/aars" "$t/generated-sources/r"
mkdir -p "$t/aars" "$t/generated-sources/r" "$t/classes/com/android/tools"
res=() packages=()
for aar in "$t"/aar/*.aar; do
    d=$t/aars/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$t/classes"
    done
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    [ -d "$d/res" ] || continue
    # Three things in these AARs that aapt v1 rejects: <id> tags, formats on re-declared android: attrs and
    # android:lStar (API 31), kept as the local attr android_lStar so androidx.core's styleable field stays.
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/' \
        -e 's/<attr format="[^"]*" name="android:/<attr name="android:/' \
        -e 's/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/' {} +
    res+=(-S "$d/res")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
    -J "$t/generated-sources/r" -F "$t/resources.ap_" \
    --custom-package io.voodoo.adn --extra-packages "$(IFS=:; echo "${packages[*]}")"
cat > "$t/classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=io.voodoo.adn
EOF
