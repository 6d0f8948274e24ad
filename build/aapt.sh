#!/usr/bin/env bash
# Run by the pom at generate-sources, with the build folder as $1. Unpacks each copied AAR, puts its
# classes.jar on the class path (the test AARs on the test class path), links
# src/main/res with the AARs' resources through Debian's aapt into $1/app.ap_, keeps the
# libraries' R classes (src/main/java's R.java stays the app's R, pinned by res/values/public.xml)
# and tells Robolectric where the linked resources are.
set -euo pipefail
out=$1
gen=$out/generated-sources/r
mkdir -p "$gen" "$out/classes" "$out/test-classes/com/android/tools"
res=() pkgs=()
for a in "$out"/aars*/*.aar; do
  rm -rf "${a%.aar}" && unzip -qo "$a" -d "${a%.aar}"
done
for d in "$out"/aars-test/*/; do
  unzip -qo "$d/classes.jar" -d "$out/test-classes" -x 'META-INF/*'
done
for d in "$out"/aars/*/; do
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$out/classes" -x 'META-INF/*'
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
aapt package -f -m -J "$gen" -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
  -F "$out/app.ap_" --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
rm -f "$gen/com/school/sportsmeet/R.java"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$out/app.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.school.sportsmeet
PROPS
