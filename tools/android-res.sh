#!/usr/bin/env bash
# Called by exec-maven-plugin in generate-sources, after maven-dependency-plugin copied the
# AARs to target/aar/main (compile/runtime scope) and target/aar/test (test scope). It
#  1. unpacks each AAR's classes.jar (and libs/*.jar) into target/classes, or target/test-classes
#     for test AARs (androidx.test:monitor ...), since Maven puts no AAR on a class path;
#  2. runs Debian's aapt on the app's res/ plus every main AAR's res/: R.java for the app, for
#     com.huawei.hicarsdk and for each library package (--extra-packages) into
#     target/generated-sources/r, and the packaged resources target/resources.ap_;
#  3. writes com/android/tools/test_config.properties, which Robolectric's binary resources read.
# Needs: apt-get install -y aapt android-framework-res unzip
set -euo pipefail
T=$(realpath "$1") B=$(realpath "$2")
FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$FW" ] || { echo "android-res.sh: apt-get install -y aapt android-framework-res" >&2; exit 1; }
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
res=() pkgs=(com.huawei.hicarsdk)
for aar in "$T"/aar/main/*.aar "$T"/aar/test/*.aar; do
  [ -f "$aar" ] || continue
  d="$T/aar/x/$(basename "$aar" .aar)"
  rm -rf "$d"; mkdir -p "$d"; unzip -qo "$aar" -d "$d"
  case "$aar" in */test/*) out="$T/test-classes";; *) out="$T/classes";; esac
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$out"; done
  if [ "$out" = "$T/classes" ] && [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
    # aapt (v1) rejects two things aapt2 accepts: <id name=".."/> and a format on an android: attr
    sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g
               s#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' "$d"/res/values*/*.xml
    res+=(-S "$d/res")
    pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
# the first -S wins when two define the same resource: the app's own res/ goes first
aapt package -f -m --auto-add-overlay -I "$FW" -M "$B/src/main/AndroidManifest.xml" \
  -S "$B/src/main/res" "${res[@]}" --extra-packages "$extra" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
pkg=$(grep -o 'package="[^"]*"' "$B/src/main/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
printf '%s\n' "android_merged_manifest=$B/src/main/AndroidManifest.xml" \
  "android_resource_apk=$T/resources.ap_" "android_custom_package=$pkg" \
  > "$T/test-classes/com/android/tools/test_config.properties"
