#!/bin/bash
# Run by Maven (generate-sources) from the project's root, with the JDK's home as $1.
# Unpacks the AARs that maven-dependency-plugin copied into target/aar, links the app's and the
# libraries' resources with Debian's aapt (the library R classes, target/resources.ap_), writes
# Robolectric's test_config.properties and compiles the native stand-in in stubs/.
set -euo pipefail
JDK=$1
T=$PWD/target
X=$T/aar/x
rm -rf "$X" "$T/generated-sources/aapt"
mkdir -p "$X/ids/values" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/aapt"

unpack() { # aar, classes dir
  local d=$X/$(basename "$1" .aar)
  unzip -qo "$1" -d "$d"
  unzip -qo "$d/classes.jar" -d "$2"
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$2"; done
  return 0
}

res=(-S src/main/res)
pkgs=()
for aar in "$T"/aar/main/*.aar; do
  unpack "$aar" "$T/classes"
  d=$X/$(basename "$aar" .aar)
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  [ -d "$d/res" ] || continue
  # aapt1 reads neither <id name=x/> nor a format on attributes of the android namespace
  find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' \
    -e 's#<attr format="[^"]*" (name="android:)#<attr \1#g' {} +
  res+=(-S "$d/res")
done
for aar in "$T"/aar/test/*.aar; do unpack "$aar" "$T/test-classes"; done

# every @+id declared up front, so that forward @id references resolve
{
  echo '<resources>'
  grep -rhoE '@\+id/[A-Za-z0-9_.]+' src/main/res "$X"/*/res | sort -u | sed -E 's#@\+id/(.*)#  <item type="id" name="\1"/>#'
  echo '</resources>'
} > "$X/ids/values/ids.xml"

extra=$(printf '%s\n' "${pkgs[@]}" | grep -vx com.belmelia.airplay | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -S "$X/ids" \
  --extra-packages "$extra" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$T/generated-sources/aapt" -F "$T/resources.ap_"
# the app's own R is src/main/java/com/belmelia/airplay/R.java; res/values/public.xml keeps its ids
rm "$T/generated-sources/aapt/com/belmelia/airplay/R.java"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.belmelia.airplay
EOF

# native stand-in: libairplay.so from stubs/airplay.c; libsupport.so holds nothing
gcc -shared -fPIC -O2 -Wall -I"$JDK/include" -I"$JDK/include/linux" -o "$T/libairplay.so" stubs/airplay.c
gcc -shared -fPIC -o "$T/libsupport.so" -x c /dev/null
