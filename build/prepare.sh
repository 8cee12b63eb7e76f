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
# Library code reads its own resources and R class at run time (e.g. androidx.lifecycle.runtime.R
# in every FragmentActivity, com.google.android.gms.common.R for Firebase's options): the AARs'
# res go in with the app's. Two fixes for Debian's older aapt: <id name=".."/> is written as an
# item, and android:lStar (API 31, not in Android 10's framework-res) is left out.
extra=(); pkgs=()
for aar in $T/aars/*.aar; do
  d=$T/aar-res/$(basename "$aar" .aar)
  if [ ! -d $d ]; then
    mkdir -p $d && unzip -qo "$aar" 'res/*' AndroidManifest.xml -d $d 2>/dev/null || true
    [ -d $d/res ] && find $d/res -path '*/values*/*.xml' -exec sed -i \
      -e 's|<id name="\([^"]*\)"/>|<item name="\1" type="id"/>|g' -e '/<attr name="android:lStar"\/>/d' {} +
  fi
  [ -n "$(find $d/res -type f 2>/dev/null | head -1)" ] || continue
  extra+=(-S $d/res); pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml))
done
aapt package -f -m -J $T/generated-sources/r -F $T/resources.ap_ \
  -M src/main/AndroidManifest.xml -S src/main/res "${extra[@]}" --auto-add-overlay \
  --extra-packages $(IFS=:; echo "${pkgs[*]}") \
  -I /usr/share/android-framework-res/framework-res.apk
