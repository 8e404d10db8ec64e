#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars, puts their classes on the class path and
# compiles the app's and the AARs' resources with Debian's aapt, for Robolectric to load.
set -e
cd "$(dirname "$0")/target"
rm -rf aar gen && mkdir -p aar gen classes test-classes
res="" pkgs=""
for f in aars/*.aar; do
  d=aar/$(basename "$f" .aar) out=classes
  case $d in aar/monitor-*|aar/espresso-*) out=test-classes ;; esac
  unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $out; done
  [ -d "$d/res" ] && res="$res -S $d/res"
  [ -s "$d/R.txt" ] && pkgs="$pkgs:$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)"
done
# Syntax that only aapt2 takes, rewritten in the unpacked copies.
perl -pi -e 's/<id name=("[^"]*")\s*\/>/<item type="id" name=$1\/>/g;
  s/<attr format="[^"]*" name="(android:[^"]*)"/<attr name="$1"/g' aar/*/res/values/values.xml
# Ids that layouts name with @id/ before any @+id/ declares them.
mkdir -p aar/ids/res/values && { echo '<resources>'; grep -rhoP '"@id/\K\w+(?=")' aar/*/res/layout* | sort -u |
  sed 's/.*/<item type="id" name="&"\/>/'; echo '</resources>'; } > aar/ids/res/values/ids.xml
aapt package -f --auto-add-overlay -M ../src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S ../src/main/res $res -S aar/ids/res \
  -m -J gen --extra-packages "${pkgs#:}" -F resources.apk
mkdir -p test-classes/com/android/tools
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' \
  "$PWD/../src/main/AndroidManifest.xml" "$PWD/resources.apk" > test-classes/com/android/tools/test_config.properties
