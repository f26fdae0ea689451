#!/usr/bin/env bash
# Puts the AndroidX AARs on the class path and compiles the app's resources with Debian's aapt.
# Run by Maven (generate-sources) after maven-dependency-plugin copied the AARs into target/aar.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

# Own packages whose R aapt makes (com.brareno.R and com.brareno.androidlib.R are given in the tree).
pkgs=(com.tortara.games.npsofferwall com.tortara.games.NwAndroidPlugin com.brareno.ui)
res=()
rm -rf "$T/aar-x" "$T/r"
mkdir -p "$T/aar-x" "$T/r" "$T/classes" "$T/test-classes/com/android/tools"
for aar in "$T"/aar/*.aar; do
  d="$T/aar-x/$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$d"
  # Keep META-INF/*.kotlin_module: Kotlin finds top-level functions through them.
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -x 'META-INF/MANIFEST.MF' -d "$T/classes"
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  if [ -d "$d/res" ]; then
    # aapt 1 reads no <id name="x"/>, and API 29's framework has no android:lStar.
    find "$d/res" -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e '/<attr name="android:lStar"[[:space:]]*\/>/d' \
      -e '/<item name="android:lStar">/d' -e 's# android:lStar="[^"]*"##g' {} +
    res+=(-S "$d/res")
  fi
done

aapt package -f -m --auto-add-overlay -J "$T/r" -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -I "$FRAMEWORK" -F "$T/resources.ap_"
# The tree holds its own Manifest classes.
find "$T/r" -name Manifest.java -delete

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.tortara.games.newmatgo
PROPS
