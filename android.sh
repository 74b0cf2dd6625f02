#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aars (classes of the support
# library into target/classes, of the test libraries into target/test-classes), makes yo.app.R and
# the support library's R classes with aapt, and tells Robolectric where the resources are.
set -eu
cd target
mkdir -p classes test-classes/com/android/tools generated-sources/r
res=""
for aar in $(find aars -name '*.aar' | sort); do
  dir=aar/${aar#aars/}
  mkdir -p "$dir"
  (cd "$dir" && jar xf "$OLDPWD/$aar")
  case "$aar" in aars/com/android/*) out=classes ;; *) out=test-classes ;; esac
  (cd "$out" && jar xf "$OLDPWD/$dir/classes.jar")
  if [ "$out" = classes ] && [ -d "$dir/res" ]; then res="$res -S $dir/res"; fi
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S ../src/main/res $res \
  --extra-packages android.support.v7.recyclerview:android.support.compat \
  -J generated-sources/r -F resources.ap_
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$PWD/resources.ap_" \
  "$(cd .. && pwd)/src/main/AndroidManifest.xml" >test-classes/com/android/tools/test_config.properties
