#!/usr/bin/env bash
# Turns the AARs that maven-dependency-plugin copied into target/aar (main) and
# target/aar-test (test-only) into something plain Maven can use:
#  * classes.jar (+ libs/*.jar) of main AARs  -> unpacked into target/classes
#  * classes.jar (+ libs/*.jar) of test AARs  -> unpacked into target/test-classes
#  * res/ of every main AAR + src/main/res    -> one aapt run producing R.java
#    (app package, app.bluetooth, app.bluetooth3 and every AAR package) and the resource APK
#    that Robolectric loads (android_resource_apk in test_config.properties).
set -euo pipefail
BASE="$1"                      # ${project.basedir}
T="$2"                         # ${project.build.directory}
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
APP_EXTRA_PACKAGES="app.bluetooth:app.bluetooth3"

command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK missing: apt-get install -y android-framework-res" >&2; exit 1; }

X="$T/aar-x"; GEN="$T/generated-sources/aapt"
rm -rf "$X" "$GEN"; mkdir -p "$X" "$GEN" "$T/classes" "$T/test-classes"

unpack_classes() {   # $1 = unpacked aar dir, $2 = destination class dir
  local j
  for j in "$1"/classes.jar "$1"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -q -o "$j" -d "$2"; fi
  done
}

RES_ARGS=(); PKGS="$APP_EXTRA_PACKAGES"
for aar in "$T"/aar/*.aar; do
  d="$X/main/$(basename "$aar" .aar)"
  mkdir -p "$d" && unzip -q -o "$aar" -d "$d"
  unpack_classes "$d" "$T/classes"
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && PKGS="$PKGS:$pkg"
  if [ -d "$d/res" ]; then
    # aapt (v1) does not know the aapt2 shorthand <id name="x"/>
    find "$d/res" -path '*/values*' -name '*.xml' -exec \
      sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    # android:lStar is API 31; Debian's framework-res.apk is API 29 (see R.java fix below)
    find "$d/res" -path '*/values*' -name '*.xml' -exec \
      sed -i -E '/<attr name="android:lStar"[[:space:]]*\/>/d' {} +
    RES_ARGS+=(-S "$d/res")
  fi
done
for aar in "$T"/aar-test/*.aar; do
  [ -f "$aar" ] || continue
  d="$X/test/$(basename "$aar" .aar)"
  mkdir -p "$d" && unzip -q -o "$aar" -d "$d"
  unpack_classes "$d" "$T/test-classes"
done

ASSETS=(); [ -d "$BASE/src/main/assets" ] && ASSETS=(-A "$BASE/src/main/assets")
# App res first: with -S the left-most directory wins; --auto-add-overlay lets the
# later (library) directories add new resources.
aapt package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -S "$BASE/src/main/res" "${RES_ARGS[@]}" "${ASSETS[@]}" \
  -I "$FRAMEWORK" \
  --extra-packages "$PKGS" \
  -J "$GEN" \
  -F "$T/app-resources.ap_"

# androidx.core reads R.styleable.ColorStateListItem_android_lStar; alias it to the
# app:lStar slot (no resource compiled by this aapt can set android:lStar anyway).
find "$GEN" -name R.java -exec sed -i -E \
  's/^([[:space:]]*)public static final int ColorStateListItem_lStar[[:space:]]*=[[:space:]]*([0-9]+);/&\n\1public static final int ColorStateListItem_android_lStar = \2;/' {} +
grep -q ColorStateListItem_android_lStar "$GEN/androidx/core/R.java" || { echo "lStar R fix failed" >&2; exit 1; }
echo "aapt: R.java for $(echo "$PKGS" | tr ':' '\n' | wc -l) packages, resources in $T/app-resources.ap_"
