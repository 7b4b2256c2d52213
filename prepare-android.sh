#!/usr/bin/env bash
# Build step of pom.xml (generate-sources), after the AARs are copied to target/aar: puts their
# classes on the class paths (the androidx.test ones on the test's) and links the app's and the
# AARs' resources with Debian's aapt into target/resources.ap_, which Robolectric loads. The AARs'
# R classes are compiled from aapt's output; the app's own R stays the hand-written R.java.
set -eu
cd "$(dirname "$0")"
t=target
rm -rf $t/aar-x $t/gen
mkdir -p $t/classes $t/test-classes $t/gen $t/aar-x
res=()
packages=()
for aar in $t/aar/*/*.aar; do
  d=$t/aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  case $aar in */test/*) out=$t/test-classes ;; *) out=$t/classes ;; esac
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d $out; fi
  if [ -d "$d/res" ]; then
    # aapt1 knows neither the short <id name="x"/> nor the API 31 attribute android:lStar
    find "$d/res" -name '*.xml' -exec sed -i -E \
      -e 's|<id name="([^"]*)"\s*/>|<item name="\1" type="id"/>|g' -e '/android:lStar/d' {} +
    res+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F $t/resources.ap_ -J $t/gen \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
rm -r $t/gen/com/cyvevo
javac -nowarn -d $t/classes $(find $t/gen -name R.java)
