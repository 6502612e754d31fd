#!/usr/bin/env bash
# Makes R and target/resources.ap_ with aapt, unpacks the AARs' classes, and
# writes Robolectric's test_config.properties. Called by the build in generate-sources.
set -euo pipefail
base=$1; target=$2
mkdir -p "$target/generated-sources/r" "$target/classes" "$target/test-classes/com/android/tools"
assets=(); [ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m -J "$target/generated-sources/r" -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$target/resources.ap_"
cd "$target/aar"
rm -rf v4 && mkdir v4 && (cd v4 && jar xf ../support-v4.aar classes.jar libs/internal_impl-23.2.1.jar)
(cd "$target/classes" && jar xf "$target/aar/v4/classes.jar" && jar xf "$target/aar/v4/libs/internal_impl-23.2.1.jar" && rm -rf META-INF)
rm -rf mon && mkdir mon && (cd mon && jar xf ../monitor.aar classes.jar) && cp mon/classes.jar monitor-classes.jar
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.vivo.upslide
PROPS
