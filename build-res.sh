# Run by mvn (generate-sources) after the AARs were copied to target/aar/: unpacks them, puts their
# classes on the class path (target/classes), compiles res/ with Debian's aapt (v1) into
# target/app.ap_ + R.java for the app and every AAR with resources, and points Robolectric at the .ap_.
set -euo pipefail
cd "$(dirname "$0")"
T=$PWD/target
mkdir -p "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
assets=$PWD/src/main/assets; [ -d "$assets" ] || { assets=$T/assets; mkdir -p "$assets"; }
res=(-S src/main/res) pkgs=()
for a in "$T"/aar/*.aar; do
  d=${a%.aar}; rm -rf "$d"; unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$T/classes"; done
  if [ -n "$(ls -A "$d"/res 2>/dev/null)" ]; then
    # aapt v1 knows no <id name=".."/> tag, rejects a format on an android: attr in a styleable,
    # and cannot resolve a forward @id/ reference inside a layout (make it @+id/)
    find "$d"/res -path '*/values*/*.xml' -exec sed -i -e 's/<id /<item type="id" /g' -e 's#</id>#</item>#g' \
      -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
    find "$d"/res -path '*/layout*/*.xml' -exec sed -i 's/="@id\//="@+id\//g' {} +
    res+=(-S "$d"/res)
    pkgs+=("$(grep -o 'package="[^"]*"' "$d"/AndroidManifest.xml | head -1 | cut -d'"' -f2)")
  fi
done
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A "$assets" \
  -I /usr/share/android-framework-res/framework-res.apk -m -J "$T/generated-sources/r" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$T/app.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/app.ap_
android_merged_assets=$assets
android_custom_package=br.com.callanix.cesanpay
P
