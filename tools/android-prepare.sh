#!/bin/sh
# Puts the classes of the AARs copied to target/aar on the class path (target/classes) and makes R and
# target/resources.ap_ with Debian's aapt from src/main/res and the res/ of the AARs.
set -e
fw=$1
mkdir -p target/classes target/aar-res target/generated-sources/r
cd target/classes
for a in ../aar/*.aar; do
  jar xf "$a" classes.jar && jar xf classes.jar && rm classes.jar
done
cd ../aar-res
S=""; P=""
for a in ../aar/*.aar; do
  n=$(basename "$a" .aar); mkdir -p "$n"; (cd "$n" && jar xf "../$a" AndroidManifest.xml res 2>/dev/null || true)
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$n/AndroidManifest.xml" | head -1)
  if [ -d "$n/res" ] && [ -n "$(ls "$n/res")" ]; then S="$S -S target/aar-res/$n/res"; P="$P:$pkg"; fi
done
cd ../..
aapt package -f -m -M src/main/AndroidManifest.xml -S src/main/res $S --auto-add-overlay \
  --extra-packages "${P#:}" -I "$fw" -J target/generated-sources/r -F target/resources.ap_
