#!/bin/bash
# Unpacks the AAR libraries (classes onto the class paths, res for aapt), then runs Debian's aapt
# over the app's and the libraries' resources: R classes, and the resources package that
# Robolectric reads (target/android/resources.ap_). $1 is the AARs' class path.
set -euo pipefail
T=target
rm -rf "$T/aar" "$T/android" "$T/generated-sources/aapt"
mkdir -p "$T/aar" "$T/android/ids/values" "$T/generated-sources/aapt" "$T/classes" "$T/test-classes/com/android/tools"
RES=() EXTRA=()
for aar in ${1//:/ }; do
  dir="$T/aar/$(basename "$aar" .aar)"
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$T/classes"
  done
  [ -d "$dir/res" ] || continue
  # aapt1 reads neither <id name=".."/> nor format= on android: attributes of a styleable.
  find "$dir/res" -path '*/values*' -name '*.xml' -exec perl -pi -e \
    's/<id name=/<item type="id" name=/g; s/(<attr name="android:[^"]*")\s+format="[^"]*"/$1/g;
     s/<attr format="[^"]*"\s+(name="android:)/<attr $1/g' {} +
  RES+=(-S "$dir/res")
  pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  if unzip -p "$dir/classes.jar" | grep -ac "${pkg//.//}/R\\$" >/dev/null; then EXTRA+=("$pkg"); fi
done
# Every @+id of every layout, declared up front so that forward @id references resolve.
{
  echo '<resources>'
  grep -rhoE '@\+id/[A-Za-z0-9_]+' src/main/res "$T"/aar/*/res 2>/dev/null | sort -u | sed -E 's#@\+id/(.*)#  <item type="id" name="\1"/>#'
  echo '</resources>'
} > "$T/android/ids/values/ids.xml"
ASSETS=()
[ -d src/main/assets ] && ASSETS=(-A src/main/assets)
EXTRA_ARG=()
[ ${#EXTRA[@]} -gt 0 ] && EXTRA_ARG=(--extra-packages "$(IFS=:; echo "${EXTRA[*]}")")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S "$T/android/ids" \
  "${RES[@]}" "${ASSETS[@]}" -I /usr/share/android-framework-res/framework-res.apk "${EXTRA_ARG[@]}" \
  -J "$T/generated-sources/aapt" -F "$T/android/resources.ap_" --output-text-symbols "$T/android"
# The anims keep their given ids 0x7f01....: aapt1 must give type 0x01 to attr, so anim is pinned at 0x04
# (res/values/public.xml) and the two type ids are swapped here.
python3 build/swap_types.py "$T/android/resources.ap_" "$T/generated-sources/aapt" "$T/android/R.txt"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/android/resources.ap_
android_custom_package=melmelor.magnum.me.il2bosmap
PROPS
