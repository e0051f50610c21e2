#!/usr/bin/env bash
# Build step (called by pom.xml): puts the unpacked AARs' classes onto the classpath, runs Debian's aapt
# over the manifest, src/main/res and the AARs' res/ to make R and resources.ap_, and tells Robolectric
# where they are (com/android/tools/test_config.properties).
set -euo pipefail
target=$1
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
res=(-S src/main/res)
for aar in "$target"/aars/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" classes.jar 'res/*' -d "$dir" 2>/dev/null || true
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$target/classes"
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
done
aapt package -f -m -M AndroidManifest.xml "${res[@]}" --auto-add-overlay \
  --extra-packages android.support.v7.appcompat:android.support.v7.preference:android.support.v7.recyclerview:android.support.compat:android.support.coordinatorlayout:android.support.mediacompat \
  -I /usr/share/android-framework-res/framework-res.apk \
  -F "$target/resources.ap_" -J "$target/generated-sources/r"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$(pwd)/AndroidManifest.xml
android_custom_package=com.gogo.netjetsconnects
PROPS
