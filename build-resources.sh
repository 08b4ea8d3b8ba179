#!/usr/bin/env bash
# Packages the app's Android resources the way Robolectric loads them (../shared/ANDROID-BUILD.md): unpacks the
# AARs that Maven copied to target/aars, puts their classes on the classpath, and runs Debian's aapt over the app's,
# the web-app framework's and the AARs' resources. The assets are the framework's, the app's, then the tests' own.
set -euo pipefail
cd "$(dirname "$0")"
cap=node_modules/@capacitor/android/capacitor/src/main
t=target
rm -rf $t/aar $t/assets $t/generated-sources/r
mkdir -p $t/aar $t/classes $t/assets $t/generated-sources/r $t/test-classes/com/android/tools
res=() packages=com.getcapacitor.android
for aar in $t/aars/*.aar; do
  d=$t/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d $t/classes; fi
  done
  if [ -d "$d/res" ]; then
    # aapt v1 knows no <id name="x"/>
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$d/res")
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
  fi
done
cp -r $cap/assets/. src/main/assets/. $t/assets/
if [ -d src/test/assets ]; then cp -r src/test/assets/. $t/assets/; fi
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res -S $cap/res \
  "${res[@]}" -A $t/assets -I /usr/share/android-framework-res/framework-res.apk -F $t/resources.ap_ \
  -J $t/generated-sources/r --extra-packages "$packages"
# The committed R.java is the app's R: the ids that public.xml pins must be the ones aapt gave
generated=$t/generated-sources/r/com/calrarix/snaptext/R.java
id() { awk -v t="$1" -v n="$2" '/ class /{c = $0 ~ " class "t" "} c && $0 ~ "int "n" ?=" {gsub(/.*= ?|;.*/, ""); print}' "$3"; }
sed -n 's/.*<public type="\([a-z]*\)" name="\([^"]*\)".*/\1 \2/p' src/main/res/values/public.xml | tr . _ | while read -r type name; do
  [ "$(id $type $name $generated)" = "$(id $type $name src/main/java/com/calrarix/snaptext/R.java)" ] || { echo "R.java: $type $name differs from aapt's"; exit 1; }
done
rm $generated
cat > $t/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.calrarix.snaptext
P
