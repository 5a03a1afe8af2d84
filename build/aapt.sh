#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to $1/aars, puts their classes into
# $1/classes, and runs Debian's aapt: R.java for the app and for every AAR with resources
# (into $1/gen), and the packaged resources ($1/resources.ap_) that Robolectric loads through
# com/android/tools/test_config.properties.
set -e
T=$1
mkdir -p "$T/aar-x" "$T/classes" "$T/gen" "$T/test-classes/com/android/tools"
S=''
P=''
for f in "$T"/aars/*.aar; do
    n=$(basename "$f" .aar)
    mkdir -p "$T/aar-x/$n"
    (cd "$T/aar-x/$n" && unzip -q -o "$f")
    if [ -f "$T/aar-x/$n/classes.jar" ]; then
        # exit code 11: a classes.jar that holds nothing but META-INF
        (cd "$T/classes" && unzip -q -o "$T/aar-x/$n/classes.jar" -x 'META-INF/*') || [ $? -eq 11 ]
    fi
    if [ -d "$T/aar-x/$n/res" ] && [ -n "$(ls "$T/aar-x/$n/res")" ]; then
        S="$S -S $T/aar-x/$n/res"
        P="$P:$(sed -n 's/.*package="\([a-zA-Z0-9_.]*\)".*/\1/p' "$T/aar-x/$n/AndroidManifest.xml" | head -1)"
    fi
done
A=''
[ -d src/main/assets ] && A='-A src/main/assets'
aapt package -f -m -J "$T/gen" -M src/main/AndroidManifest.xml -S src/main/res $S --auto-add-overlay \
    --extra-packages "${P#:}" -I /usr/share/android-framework-res/framework-res.apk $A -F "$T/resources.ap_"
{
    echo "android_resource_apk=$T/resources.ap_"
    echo "android_merged_manifest=$PWD/src/main/AndroidManifest.xml"
    [ -d src/main/assets ] && echo "android_merged_assets=$PWD/src/main/assets"
    echo "android_custom_package=com.beldetec.budget"
} > "$T/test-classes/com/android/tools/test_config.properties"
