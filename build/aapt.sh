#!/usr/bin/env bash
# Maven puts no AAR on a class path: this unpacks each AAR dependency's classes into the output
# folder, then runs aapt over the app's resources and the AARs' ones. aapt writes the R classes
# (com.lannoren.R and one per AAR package) and target/resources.ap_, the resources that
# Robolectric loads (src/test/resources/com/android/tools/test_config.properties).
# Arguments: the folder of the copied AARs, the R source folder, the classes folder, target/.
set -euo pipefail
aar_dir=$1 r_dir=$2 classes=$3 target=$4
work=$target/aar-unpacked
rm -rf "$work" "$r_dir"
mkdir -p "$work" "$r_dir" "$classes"
res_args=()
packages=()
for aar in "$aar_dir"/*.aar; do
  dir=$work/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$classes" -x 'META-INF/*' >/dev/null 2>&1 || [ $? -eq 11 ]; fi
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res_args+=(-S "$dir/res"); fi
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  if [ -n "$package" ]; then packages+=("$package"); fi
done
assets=()
if [ -d src/main/assets ]; then assets=(-A src/main/assets); fi
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  "${assets[@]}" -I /usr/share/android-framework-res/framework-res.apk -J "$r_dir" \
  --custom-package com.lannoren --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -F "$target/resources.ap_"
