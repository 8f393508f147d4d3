#!/usr/bin/env bash
# Unpacks the AARs that copy-dependencies left in target/aar (their classes go into target/classes,
# those of the test AARs into target/test-classes), then runs Debian's aapt over the app's res and
# every AAR's res: R for the app and each library package, and the resource APK Robolectric loads.
set -euo pipefail
target="$1"
base="$(cd "$(dirname "$0")/.." && pwd)"
unpack() { # $1 aar dir, $2 classes dir
  mkdir -p "$2"
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    dir="$target/aar-unpacked/$(basename "$aar" .aar)"
    if [ ! -d "$dir" ]; then
      mkdir -p "$dir" && (cd "$dir" && jar xf "$aar")
    fi
    for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -e "$j" ]; then (cd "$2" && jar xf "$j"); fi
    done
  done
}
unpack "$target/aar" "$target/classes"
unpack "$target/test-aar" "$target/test-classes"
rm -rf "$target/classes/META-INF"

res=(-S "$base/src/main/res")
packages=()
for dir in "$target"/aar-unpacked/*/; do
  [[ "$dir" == *"/aar-unpacked/monitor-"* || "$dir" == *"/aar-unpacked/espresso-"* ]] && continue
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && packages+=("$pkg")
done
extra=$(IFS=:; echo "${packages[*]}")
mkdir -p "$target/generated-sources/r" "$target/aapt"
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" -F "$target/aapt/resources.ap_" \
  "${res[@]}" --extra-packages "$extra"
# The first commit keeps its own com/dalrovan/Manifest.java.
rm -f "$target/generated-sources/r/com/dalrovan/Manifest.java"
