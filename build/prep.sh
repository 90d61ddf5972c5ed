#!/bin/bash
# Unpacks the AARs that Maven copied to target/aar (classes onto target/classes), then runs Debian's aapt to make
# R (the app's and the AARs') in target/gen and the resource apk that Robolectric reads.
set -e
T=target
mkdir -p $T/classes $T/gen $T/res/com/android/tools
PKGS=""; S=""
for a in $T/aar/*.aar; do
  n=$(basename $a .aar); d=$T/aarx/$n
  [ -d $d ] || { mkdir -p $d; unzip -o -q $a -d $d; [ -f $d/classes.jar ] && unzip -o -q $d/classes.jar -d $T/classes -x 'META-INF/*'; }
  if [ -d $d/res ] && [ -n "$(ls $d/res)" ]; then
    S="$S -S $d/res"; PKGS="$PKGS:$(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | head -1 | cut -d'"' -f2)"
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $S \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/gen -F $T/res/resources.ap_ --extra-packages ${PKGS#:}
cp src/main/AndroidManifest.xml $T/res/
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$PWD/$T/res/resources.ap_" "$PWD/$T/res/AndroidManifest.xml" \
  > $T/res/com/android/tools/test_config.properties
