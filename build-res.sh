#!/bin/sh
# Unpacks the AARs that maven-dependency-plugin copied to target/aar: their classes go to
# target/classes, and aapt1 links their resources with the app's into target/store.ap_ (which
# Robolectric loads) and writes the AARs' own R classes. The app's R.java is kept as written.
set -e
cd target
rm -rf aar-x r && mkdir -p aar-x r classes
res=""; pkgs=""
for a in aar/*.aar; do
  d=aar-x/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d classes
  [ ! -d "$d/res" ] || res="$res -S $d/res"
  pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
done
# aapt1 does not know the <id name=".."/> shorthand.
sed -i 's/<id name=/<item type="id" name=/g' aar-x/*/res/values/values.xml
aapt package -f --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk -F store.ap_ -m -J r \
  --custom-package androidx.appcompat --extra-packages "${pkgs#:}"
javac -nowarn -d classes $(find r -name R.java)
