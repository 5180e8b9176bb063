#!/bin/bash
# The part of an Android build that Maven has no plugin for (run by Maven in generate-sources):
# unpacks the aar libraries' classes into target/classes (test-only ones into target/test-classes),
# compiles src/main/res with the libraries' res/ through Debian's aapt (R classes of the libraries,
# resources.ap_), and writes Robolectric's test_config.properties. Usage: android.sh PROJECT_ID
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target A=$PWD/target/android PID=$1
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/aar/x" "$A"

unpack() { # aar into dest; prints the library's package when it has resources
  local x=$T/aar/x/$(basename "$1" .aar)
  if [ ! -e "$x/.done" ]; then
    rm -rf "$x"; mkdir -p "$x"; unzip -qo "$1" -d "$x"
    for j in "$x"/classes.jar "$x"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$2"; done
    rm -f "$2/META-INF/MANIFEST.MF"
    if [ -d "$x/res" ]; then # aapt v1 reads neither aapt2's <id name/> shorthand nor API 31's android:lStar
      grep -rl '<id name=' "$x/res" | xargs -r sed -i -E 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' || true
      grep -rl 'android:lStar' "$x/res" | xargs -r sed -i -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#' -e 's#android:lStar#android_lStar#g' || true
    fi
    touch "$x/.done"
  fi
  [ -d "$x/res" ] && sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1 || true
}
pkgs=() res=()
for aar in "$T"/aar/main/*.aar; do
  p=$(unpack "$aar" "$T/classes")
  [ -n "$p" ] && pkgs+=("$p") && res+=(-S "$T/aar/x/$(basename "$aar" .aar)/res")
done
for aar in "$T"/aar/all/*.aar; do
  [ -e "$T/aar/main/$(basename "$aar")" ] || unpack "$aar" "$T/test-classes" >/dev/null
done

if [ ! -e "$A/resources.ap_" ] || [ -n "$(find src/main/res src/main/AndroidManifest.xml -newer "$A/resources.ap_" | head -1)" ]; then
  sed "s/\${projectId}/$PID/g" src/main/AndroidManifest.xml > "$A/AndroidManifest.xml"
  rm -rf "$A/r"; mkdir -p "$A/r"
  aapt package -f -m --auto-add-overlay --no-version-vectors -M "$A/AndroidManifest.xml" -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -J "$A/r" -F "$A/resources.ap_.tmp"
  # The app's own R is src/main/java/.../R.java: its ids must be the ones aapt gave.
  app=$A/r/com/ixverix/stocktapandroid/R.java
  have=$(grep -o 'int [A-Za-z_]*=0x[0-9a-f]*' "$app" | sed 's/int //')
  for id in $(grep -o 'int [A-Za-z_]* = 0x[0-9a-f]*' src/main/java/com/ixverix/stocktapandroid/R.java | sed 's/int //;s/ = /=/'); do
    grep -qx "$id" <<<"$have" || { echo "R.java: $id is not the id aapt gave"; exit 1; }
  done
  rm "$app"
  javac -nowarn -d "$T/classes" $(find "$A/r" -name R.java)
  mv "$A/resources.ap_.tmp" "$A/resources.ap_"
fi
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.ixverix.stocktapandroid\n' \
  "$A/AndroidManifest.xml" "$A/resources.ap_" > "$T/test-classes/com/android/tools/test_config.properties"
