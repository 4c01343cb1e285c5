#!/bin/bash
# Unpacks the AARs that Maven copied to $T/aar: classes go to $T/classes, resources are linked
# by aapt with the app's own into $T/app.ap_, and R.java is generated for each package the code imports.
set -e
cd "$(dirname "$0")/.."
T=${1:-target}; S=(); P=com.jalbebex.loop:com.jalbebex.loop.plugin.miscplugin:com.jalbebex.loop.plugininterface:com.jalbebex.framework.voice:com.bullhead.equalizer
for f in $T/aar/*.aar; do
  d=${f%.aar}; rm -rf "$d"; mkdir -p "$d"
  unzip -q -o "$f" -d "$d" 'classes.jar' 'res/*' AndroidManifest.xml 2>/dev/null || true
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d $T/classes
  if [ -d "$d/res" ]; then
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E 's/<id name=/<item type="id" name=/g' {} +
    S+=(-S "$d/res")
    P="$P:$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  fi
done
mkdir -p $T/generated-sources/r $T/classes/com/android/tools
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${S[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r -F $T/app.ap_ \
  --extra-packages "$P"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.jalbebex.loop\n' "$(realpath $T)/app.ap_" "$PWD/src/main/AndroidManifest.xml" > $T/classes/com/android/tools/test_config.properties
