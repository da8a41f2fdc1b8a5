#!/bin/bash
# Unpacks the AARs' classes into target/classes (test AARs into target/test-classes) and builds the R classes
# and resources.ap_ with Debian's aapt; writes the test_config.properties that points Robolectric at them.
set -e
B=$1; BASE=$2
for a in aar aar-test; do
  [ -d "$B/$a" ] || continue
  (cd "$B/$a" && for f in *.aar; do [ -e "$f" ] || continue; d=${f%.aar}; [ -d "$d" ] || (mkdir -p "$d" && cd "$d" && jar xf "../$f"); done)
done
mkdir -p "$B/classes" && (cd "$B/classes" && for j in ../aar/*/classes.jar; do jar xf "$j"; done)
mkdir -p "$B/test-classes" && (cd "$B/test-classes" && for j in ../aar-test/*/classes.jar; do [ -e "$j" ] && jar xf "$j"; done; true)
cd "$B/aar"
rm -rf "$B/libres" "$B/generated-sources/r"; mkdir -p "$B/libres" "$B/generated-sources/r"
P=""
for d in */; do d=${d%/}
  [ -d "$d/res" ] && cp -r "$d/res" "$B/libres/$d"
  [ -s "$d/R.txt" ] && P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
done
find "$B/libres" -path '*values*' -name '*.xml' | xargs sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g; /name="android:lStar"/d'
S=""; for d in "$B"/libres/*; do S="$S -S $d"; done
aapt package -f -m -J "$B/generated-sources/r" -M "$BASE/src/main/AndroidManifest.xml" -S "$BASE/src/main/res" $S \
  -A "$BASE/src/main/assets" --auto-add-overlay --extra-packages "${P#:}" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$B/resources.ap_"
# The first commit's own R classes stand in src/main/java with their ids (pinned by res/values/public.xml).
rm -f "$B"/generated-sources/r/asil/music/R.java "$B"/generated-sources/r/coil3/core/R.java
mkdir -p "$B/test-classes/com/android/tools"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=asil.music\n' "$B/resources.ap_" "$BASE/src/main/AndroidManifest.xml" > "$B/test-classes/com/android/tools/test_config.properties"
