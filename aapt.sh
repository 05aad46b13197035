#!/usr/bin/env bash
# Build step run by Maven at generate-sources: puts the AARs' classes on the class paths and links
# the app's and the AARs' resources with Debian's aapt into target/resources.ap_ and R classes.
set -euo pipefail
target=target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$target/aar-res" "$target/generated-sources/aapt" && mkdir -p "$target/test-manifest" "$target/aar-res" "$target/generated-sources/aapt" "$target/assets" "$target/classes" "$target/test-classes"
resources=(-S src/main/res) packages=()
for aar in "$target"/aars/main/*.aar "$target"/aars/test/*.aar; do
  name=$(basename "$aar" .aar) out="$target/aar-res/$name"
  classes="$target/classes"; [[ $aar == */test/* ]] && classes="$target/test-classes"
  unzip -q -o "$aar" classes.jar 'libs/*.jar' AndroidManifest.xml 'res/*' -d "$out" 2>/dev/null || true
  for jar in "$out"/classes.jar "$out"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -x 'module-info.class' -d "$classes" 2>/dev/null; done
  [[ $aar == */test/* || ! -d $out/res ]] && continue
  # aapt 1 rejects the shorthand <id name="x"/> and the API 31 attribute android:lStar.
  find "$out/res" -path '*/values*' -name '*.xml' -exec sed -i -e 's#<id name=#<item type="id" name=#g' -e '/<attr name="android:lStar"\/>/d' {} +
  resources+=(-S "$out/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/AndroidManifest.xml" | head -n 1)")
done
# Tests also launch androidx.activity.ComponentActivity (createComposeRule), which needs a manifest entry;
# Robolectric reads the manifest linked into the resource APK.
sed 's#</application>#    <activity android:name="androidx.activity.ComponentActivity" android:exported="false" />\n    </application>#' \
  src/main/AndroidManifest.xml > "$target/test-manifest/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$target/test-manifest/AndroidManifest.xml" -I "$framework" \
  "${resources[@]}" -A "$target/assets" -F "$target/resources.ap_" -J "$target/generated-sources/aapt" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
# The committed R.java keeps the app's own ids (values/public.xml pins them).
rm "$target/generated-sources/aapt/com/callalor/connect/R.java"
