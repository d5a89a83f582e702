#!/usr/bin/env bash
# Called by pom.xml: puts the classes of every AAR in target/aars on the class path (target/classes)
# and links the app's and the AARs' resources with aapt into R classes and target/app.ap_.
set -eu
cd "$(dirname "$0")"
t=$PWD/target
rm -rf "$t/aar"
mkdir -p "$t/classes" "$t/generated-sources/r"
res=() packages=()
for aar in "$t"/aars/*.aar; do
  d=$t/aar/$(basename "$aar" .aar)
  mkdir -p "$d" && (cd "$d" && jar xf "$aar")
  [ -f "$d/classes.jar" ] && (cd "$t/classes" && jar xf "$d/classes.jar")
  [ -d "$d/res" ] && res+=(-S "$d/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$t/generated-sources/r" -F "$t/app.ap_"
