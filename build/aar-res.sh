#!/usr/bin/env bash
# Puts the AARs that Maven copied (target/aars) on the class path and packages the app's resources
# with Debian's aapt into the resource apk that Robolectric loads; the library R classes go to
# target/generated-sources/aapt, the committed com/su/music/R.java stays the app's R.
set -euo pipefail
target=$1 apk=$2 gen=$1/generated-sources/aapt
rm -rf "$target/aar" "$gen"
mkdir -p "$target/aar" "$target/classes" "$target/test-classes" "$gen"
res=() pkgs=()
for f in "$target"/aars/all/*.aar; do
  n=$(basename "$f" .aar)
  d=$target/aar/$n
  out=$target/test-classes
  [ -e "$target/aars/main/$n.aar" ] && out=$target/classes
  unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$out"
  done
  [ "$out" = "$target/classes" ] && [ -s "$d/R.txt" ] || continue
  # aapt 1 can't read <id name="x"/>.
  [ -d "$d/res" ] && find "$d/res" -path '*values*' -name '*.xml' \
    -exec sed -i 's/<id name="\([^"]*\)"[[:space:]]*\/>/<item type="id" name="\1"\/>/g' {} + && res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$gen" -F "$apk"
rm -f "$gen/com/su/music/R.java"
