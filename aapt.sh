#!/bin/bash
# Compiles res/ with the AARs' res into target/resources.ap_ and R.java for the app and each library package.
set -e
T=target
S=(-S src/main/res); P=()
for a in $T/aar-files/*.aar; do n=$(basename "$a" .aar); [ -d $T/aars/$n ] || (mkdir -p $T/aars/$n && cd $T/aars/$n && unzip -qo "../../../$a"); done
for d in $T/aars/*/; do
  [ -d "$d/res" ] && S+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && P+=("$p")
  [ -f "$d/classes.jar" ] && (mkdir -p $T/classes && cd $T/classes && unzip -qo "../../$d/classes.jar")
done
ln -sfn classes $T/libcls
mkdir -p $T/generated-sources/r $T/test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${S[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r -F $T/resources.ap_ \
  --extra-packages "$(IFS=:; echo "${P[*]}")"
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.torbefen
P
