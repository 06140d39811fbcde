#!/usr/bin/env bash
# Android build steps that Maven has no plugin for, run by the pom in generate-sources:
# - AARs built on the old support library are rewritten to androidx by the jetifier;
# - each AAR's classes.jar (and libs/*.jar) is unpacked into target/classes, where javac and surefire find it;
# - Debian's aapt links src/main/res, the AARs' res and assets and the manifest into target/resources.ap_ and R.java;
# - Robolectric is pointed at them through com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
STAMP=$T/android.stamp
if [ -f "$STAMP" ] && [ -z "$(find pom.xml build src/main/res src/main/AndroidManifest.xml -newer "$STAMP" 2>/dev/null)" ]; then
  exit 0
fi

X=$T/aar-x
rm -rf "$X" "$T/jetified" "$T/generated-sources/r" "$T/assets"
mkdir -p "$X" "$T/jetified" "$T/generated-sources/r" "$T/assets" "$T/classes" "$T/test-classes/com/android/tools"

# Jetify the libraries (not androidx itself) that still name android.support.
pairs=()
for f in "$T"/aar/*.aar; do
  unzip -p "$f" classes.jar > "$T/jetified/classes.jar"
  if ! unzip -l "$T/jetified/classes.jar" | grep -c ' androidx/' > /dev/null \
      && unzip -p "$T/jetified/classes.jar" | grep -ac 'Landroid/support/' > /dev/null; then
    pairs+=("$f" "$T/jetified/$(basename "$f")")
  fi
done
if [ ${#pairs[@]} -gt 0 ]; then
  mvn -q -f build/jetifier/pom.xml dependency:build-classpath -Dmdep.outputFile="$PWD/$T/jetifier.classpath"
  java -cp "$(cat "$T/jetifier.classpath")" build/jetifier/Jetify.java "${pairs[@]}"
fi
rm -f "$T/jetified/classes.jar"

res=()
packages=()
for f in "$T"/aar/*.aar; do
  n=$(basename "$f" .aar)
  [ -f "$T/jetified/$n.aar" ] && f="$T/jetified/$n.aar"
  d="$X/$n"
  mkdir -p "$d"
  unzip -q -o "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -q -o "$j" -d "$T/classes"
  done
  [ -d "$d/assets" ] && cp -r "$d/assets/." "$T/assets/"
  if [ -d "$d/res" ] && [ -s "$d/R.txt" ]; then
    # Debian's aapt knows ids only in the <item type="id"> form or as @+id before their definition,
    # and no format on a framework attr.
    find "$d/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
      -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' -e 's/"@id\//"@+id\//g' {} +
    res+=(-S "$d/res")
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
    # src/main/java holds these two R classes with their own numbers.
    case "$p" in androidx.lifecycle.runtime|androidx.lifecycle.viewmodel.savedstate) ;; *) packages+=("$p") ;; esac
  fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A "$T/assets" \
  -I "$FRAMEWORK" -J "$T/generated-sources/r" --extra-packages "$extra" \
  -F "$T/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.quanevel.app
EOF
touch "$STAMP"
