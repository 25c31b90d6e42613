#!/bin/sh
# Android part of the build, run by Maven before compiling: unpacks the AARs and the apklib that
# maven-dependency-plugin copied to $1/aar, puts their classes into $1/classes, and makes R (for
# the app and each library package) and the compiled resources file Robolectric reads with
# Debian's aapt.
set -e
B="$1"
rm -rf "$B/unpacked" "$B/generated-sources/r" "$B/generated-sources/apklib"
mkdir -p "$B/unpacked" "$B/classes" "$B/generated-sources/r" "$B/generated-sources/apklib/com/viewpagerindicator"
RES="-S src/main/res"
[ -d stubs/materialcamera/res ] && RES="$RES -S stubs/materialcamera/res"
PACKAGES=""
for f in "$B"/aar/*.aar "$B"/aar/*.apklib; do
    d="$B/unpacked/$(basename "$f")"
    unzip -qo "$f" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$B/classes"
    [ -d "$d/res" ] && [ -n "$(ls "$d/res")" ] && RES="$RES -S $d/res"
    PACKAGES="$PACKAGES:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
done
# Only the two classes of the page indicator that the tour uses; its other sources need more.
cp "$B"/unpacked/*.apklib/src/com/viewpagerindicator/CirclePageIndicator.java \
   "$B"/unpacked/*.apklib/src/com/viewpagerindicator/PageIndicator.java \
   "$B/generated-sources/apklib/com/viewpagerindicator/"
aapt package -f -m --auto-add-overlay --extra-packages "${PACKAGES#:}" \
    -M src/main/AndroidManifest.xml $RES -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$B/generated-sources/r" -F "$B/resources.ap_"
