#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, generate-sources) after maven-dependency-plugin copied the
# resolved AARs to target/aars/{main,test}/. Needs Debian's aapt, android-framework-res, unzip.
#  1. each AAR's classes.jar -> target/classes (main) or target/test-classes (test-only AARs), so
#     they are on kotlinc's and Surefire's classpath without listing them anywhere.
#  2. aapt v1 compiles app + library resources into ONE table (target/resources.ap_) and writes
#     R.java for the app and every library package (same ids) to target/generated-sources/r.
#  3. writes Robolectric's com/android/tools/test_config.properties (binary resources).
set -euo pipefail
T=target; X=$T/aars/x
rm -rf $X; mkdir -p $X $T/aapt $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
res=(); pkgs=()
for aar in $T/aars/main/*.aar $T/aars/test/*.aar; do
  [ -f "$aar" ] || continue
  d=$X/$(basename "$aar" .aar); dest=$T/classes
  [[ $aar == $T/aars/test/* ]] && dest=$T/test-classes
  unzip -qo "$aar" classes.jar AndroidManifest.xml 'res/*' -d "$d" 2>/dev/null || true
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $dest
  [ -d "$d/res" ] || continue
  res+=(-S "$d/res")
  pkgs+=($(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2))
done
rm -rf $T/classes/module-info.class $T/classes/META-INF/versions  # keep target/classes a plain classpath dir
# aapt v1 (Debian, API 29 framework) cannot read some aapt2-era library resources:
#  <id name="x"/> shorthand -> <item type="id" .../>;  android:lStar (API 31) is unknown -> dropped.
find $X -path '*/res/*' -name '*.xml' -exec sed -i -e 's#<id \(name="[^"]*"\) */>#<item type="id" \1/>#g' \
  -e '/<attr name="android:lStar" *\/>/d' -e 's# android:lStar="[^"]*"##g' {} +
# aapt v1 with the API 29 framework does not know foregroundServiceType="specialUse" (API 34):
# it gets a copy without it; Robolectric reads the real manifest.
sed 's/ android:foregroundServiceType="[^"]*"//' src/main/AndroidManifest.xml > $T/aapt/AndroidManifest.xml
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M $T/aapt/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J $T/generated-sources/r -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.daldetro.agentbridge
PROPS
