#!/usr/bin/env bash
# Unpacks the AARs (their classes onto the class path), then makes R (the app's and the AAR
# packages') and the resources apk with Debian's aapt.
# Usage: android.sh <project dir> <target dir>
set -e
base=$1; target=$2
aars=$target/aar; classes=$target/aar-classes
mkdir -p "$classes"
for f in "$aars"/*.aar; do
  d=${f%.aar}
  [ -d "$d" ] && continue
  mkdir -p "$d" && (cd "$d" && jar xf "$f")
  # aapt rejects <id name="..."/> in AAR values.
  [ -f "$d/res/values/values.xml" ] && sed -i 's/<id name=/<item type="id" name=/g' "$d/res/values/values.xml"
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] && (cd "$classes" && jar xf "$j" && rm -rf META-INF)
  done
done
manifest=$base/src/main/AndroidManifest.xml
[ -f "$manifest" ] || exit 0
S=(-S "$base/src/main/res"); pkgs=()
for d in "$aars"/*/; do
  [ -d "$d/res" ] && S+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  case "$p" in
    ""|androidx.cardview|androidx.lifecycle.runtime|androidx.lifecycle.viewmodel.savedstate) ;;
    *) [ -s "$d/R.txt" ] && pkgs+=("$p") ;;
  esac
done
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -M "$manifest" "${S[@]}" -A "$base/src/main/assets" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$target/generated-sources/r" \
  -F "$target/resources.ap_" --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
# Robolectric reads the manifest, resources apk and package from here.
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$manifest
android_resource_apk=$target/resources.ap_
android_custom_package=de.brisarix.eConnect
PROPS
