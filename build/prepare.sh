#!/bin/bash
# Runs at generate-sources: puts the classes of the AAR dependencies into
# target/classes and makes R.java and the resource APK with Debian's aapt.
set -e
cd "$(dirname "$0")/.."
T=${1:-target}
mkdir -p $T/classes $T/generated-sources/r $T/aar-jars
for aar in $T/aars/*.aar; do
  [ -e "$aar" ] || continue
  jar=$T/aar-jars/$(basename "$aar" .aar).jar
  if [ ! -e "$jar" ]; then
    unzip -p "$aar" classes.jar > "$jar"
    unzip -qo "$jar" -d $T/classes
  fi
done
aapt package -f -m -J $T/generated-sources/r -F $T/resources.ap_ \
  -M src/main/AndroidManifest.xml -S src/main/res \
  -I /usr/share/android-framework-res/framework-res.apk
