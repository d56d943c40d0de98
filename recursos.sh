#!/usr/bin/env bash
# Run by pom.xml (generate-sources): unpacks the AARs that maven-dependency-plugin copied to
# target/aars (the app's) and target/aars-teste (the tests' own), puts their classes in
# target/classes (the tests' own in target/test-classes) and links the app's res and assets with
# Capacitor's and the app's AARs' into target/recursos.apk with Debian's aapt. The R classes of the
# libraries go to target/generated-sources/r; the app's R stays src/main/java/.../R.java.
# Its argument is Capacitor's src/main folder (pom.xml's capacitor.dir).
set -eu
cd "$(dirname "$0")"
alvo=$PWD/target
capacitor=$1
rm -rf "$alvo/aar" "$alvo/assets" "$alvo/generated-sources/r"
mkdir -p "$alvo/aar" "$alvo/assets" "$alvo/classes" "$alvo/test-classes" "$alvo/generated-sources/r"

pastas=(-S src/main/res -S "$capacitor/res")
pacotes=()
for aar in "$alvo"/aars/*.aar "$alvo"/aars-teste/*.aar; do
  dir=$alvo/aar/$(basename "$aar" .aar)
  mkdir -p "$dir"
  (cd "$dir" && jar xf "$aar")
  if [[ $aar == */aars-teste/* ]]; then
    [[ -f $dir/classes.jar ]] && (cd "$alvo/test-classes" && jar xf "$dir/classes.jar")
    continue
  fi
  [[ -f $dir/classes.jar ]] && (cd "$alvo/classes" && jar xf "$dir/classes.jar")
  pacotes+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  if [[ -d $dir/res ]]; then
    # aapt v1 does not know the <id name="x"/> shorthand.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
    pastas+=(-S "$dir/res")
  fi
done
rm -rf "$alvo/classes/META-INF" "$alvo/test-classes/META-INF"

cp -r src/main/assets/. "$capacitor/assets/." "$alvo/assets/"

extras=$(IFS=:; echo "${pacotes[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  "${pastas[@]}" -A "$alvo/assets" \
  -J "$alvo/generated-sources/r" \
  --custom-package com.getcapacitor.android --extra-packages "$extras" \
  -F "$alvo/recursos.apk"
