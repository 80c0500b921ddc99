#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AARs that Maven copied to target/aars, puts their
# classes into target/classes, and builds the resources with Debian's aapt: the libraries' R classes,
# target/resources.ap_ and target/AndroidManifest.xml (with the Firebase component registrars that
# the libraries' own manifests declare), which Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")"
fw=$1 t=target
rm -rf $t/aar $t/generated-sources/aapt
mkdir -p $t/aar $t/classes $t/generated-sources/aapt
res=() pkgs=() meta=""
for aar in $t/aars/*.aar; do
  d=$t/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d $t/classes
  done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    find "$d/res" -path '*/values*/*.xml' -exec sed -i 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
  for c in $(grep -o 'com\.google\.firebase\.components:[A-Za-z0-9_.$]*' "$d/AndroidManifest.xml" || true); do
    meta+="<meta-data android:name=\"$c\" android:value=\"com.google.firebase.components.ComponentRegistrar\"/>"
  done
done
discovery="<service android:name=\"com.google.firebase.components.ComponentDiscoveryService\" android:exported=\"false\">$meta</service>"
sed "s#</application>#$discovery</application>#" src/main/AndroidManifest.xml > $t/AndroidManifest.xml
aapt package -f --auto-add-overlay --no-version-vectors -M $t/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I "$fw" --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)" \
  -m -J $t/generated-sources/aapt -F $t/resources.ap_
# The app's own R is src/main/java/jp/zenralin/R.java, whose ids res/values/public.xml pins.
rm $t/generated-sources/aapt/jp/zenralin/R.java
