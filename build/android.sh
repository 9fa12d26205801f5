#!/usr/bin/env bash
# Puts the AARs' classes in target/classes; aapt makes R for app and libraries, and the apk Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/../target"
rm -rf aar-res r && mkdir -p classes aar-res r
res=() packages=()
for aar in aars/*.aar; do
  dir=aar-res/$(basename "$aar")
  unzip -qo "$aar" classes.jar AndroidManifest.xml R.txt 'res/*' -d "$dir" 2>/dev/null || true
  unzip -qo "$dir/classes.jar" -x 'META-INF/*' -d classes 2>/dev/null
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  [ -s "$dir/R.txt" ] && packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J r -F shareit.apk
