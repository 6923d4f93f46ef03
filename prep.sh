#!/usr/bin/env bash
# Lays what Maven can't into target/: the AndroidX libraries of android-deps.txt unpacked onto the
# class paths, one resource apk (libraries, the manifest, assets) with the libraries' R classes from
# Debian's aapt2, and Robolectric's test config pointing at it. Runs once a clean build.
set -euo pipefail
cd "$(dirname "$0")"
T=$PWD/target
[ -f "$T/prep.done" ] && exit 0
rm -rf "$T/libs" && mkdir -p "$T/libs" "$T/classes" "$T/test-classes/com/android/tools"

deps=$(while IFS=: read -r g a v type scope; do
  echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>$type</type><scope>${scope:-compile}</scope><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
done < android-deps.txt)
echo "<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>libs</artifactId><version>1</version><dependencies>$deps</dependencies></project>" > "$T/libs/pom.xml"
mvn -q -B -f "$T/libs/pom.xml" org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy-dependencies \
  -DoutputDirectory="$T/libs" -Dmdep.useSubDirectoryPerScope=true

pkgs=()
for f in "$T"/libs/*/*.?ar; do
  out=$T/classes; [[ $f == */test/* ]] && out=$T/test-classes
  if [[ $f == *.aar ]]; then
    d=${f%.aar}; unzip -qo "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$out"; done
    [ -d "$d/res" ] && aapt2 compile --dir "$d/res" -o "$d.zip"
    [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
  else unzip -qo "$f" -d "$out"
  fi
done

# androidx.core names android:attr/lStar (API 31), which Debian's framework-res lacks: a tiny apk adds it.
mkdir -p "$T/libs/lstar/values"
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > "$T/libs/lstar/values/a.xml"
echo '<manifest package="android"/>' > "$T/libs/lstar/m.xml"
aapt2 compile --dir "$T/libs/lstar" -o "$T/libs/lstar.zip"
aapt2 link -x -o "$T/libs/lstar.apk" --manifest "$T/libs/lstar/m.xml" "$T/libs/lstar.zip"

# The app's own ids stay those of src/main/java/com/tordetra/pro/R.java.
awk '/class [a-z]+ /{t=$5} /static int/{sub(";", "", $6); printf "com.tordetra.pro:%s/%s = 0x%x\n", t, $4, $6}' \
  src/main/java/com/tordetra/pro/R.java > "$T/libs/ids.txt"
# createComposeRule needs ComponentActivity in the manifest that the tests run with.
sed 's#</application>#<activity android:name="androidx.activity.ComponentActivity"/></application>#' \
  src/main/AndroidManifest.xml > "$T/test-manifest.xml"
aapt2 compile --dir src/main/res -o "$T/libs/app.zip"
aapt2 link -o "$T/resources.apk" -I /usr/share/android-framework-res/framework-res.apk -I "$T/libs/lstar.apk" \
  --manifest "$T/test-manifest.xml" --auto-add-overlay -A src/main/assets --stable-ids "$T/libs/ids.txt" \
  --java "$T/libs/gen" --custom-package androidx.core --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  "$T/libs/app.zip" -R "$T"/libs/*/*.zip
javac -nowarn -d "$T/classes" $(find "$T/libs/gen" -name R.java)

printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$T/test-manifest.xml" "$T/resources.apk" \
  > "$T/test-classes/com/android/tools/test_config.properties"
touch "$T/prep.done"
