#!/usr/bin/env bash
# Android "build step" for a plain Maven build. Run by exec-maven-plugin in generate-sources,
# with the project dir as working directory, after maven-dependency-plugin wrote
# target/aars-main.txt (compile-scope AARs) and target/aars-all.txt (all AARs, test scope incl.).
#  1. unzip every AAR into target/aars/<NN>-<artifactId>-<version>/
#  2. unzip each AAR's classes.jar (+ libs/*.jar) into target/classes (test-only AARs: target/test-classes)
#  3. aapt: app res + every AAR's res -> R.java for the app and every library package, and the resources apk
#  4. target/test-classes/com/android/tools/test_config.properties for Robolectric
set -euo pipefail

T=target
AARS=$T/aars
GEN=$T/generated-sources/r
APK=$T/resources.ap_
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
MANIFEST=src/main/AndroidManifest.xml
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1)

# aapt (v1) and the platform's framework-res.apk come from Debian; install them when missing (needs root).
if ! command -v aapt >/dev/null || [ ! -f "$FRAMEWORK" ]; then
  if [ "$(id -u)" = 0 ] && command -v apt-get >/dev/null; then
    echo "build-android.sh: installing aapt android-framework-res with apt-get"
    export DEBIAN_FRONTEND=noninteractive
    apt-get update -qq && apt-get install -y -qq aapt android-framework-res >/dev/null
  else
    echo "build-android.sh: aapt or $FRAMEWORK missing; run as root: apt-get update && apt-get install -y aapt android-framework-res" >&2
    exit 1
  fi
fi

rm -rf "$AARS" "$GEN"
mkdir -p "$AARS" "$GEN" "$T/classes" "$T/test-classes/com/android/tools"

# build-classpath writes one ':'-joined line without a final newline
{ tr ':' '\n' < "$T/aars-main.txt"; echo; } | sed '/^$/d' > "$T/aars-main.lst"
{ tr ':' '\n' < "$T/aars-all.txt";  echo; } | sed '/^$/d' > "$T/aars-all.lst"

res_args=()   # -S dirs: app first, then libraries in Maven's order (dependents before their dependencies)
pkgs=()       # library packages that get their own R class
i=0
while read -r aar; do
  i=$((i + 1))
  d="$AARS/$(printf %02d $i)-$(basename "$aar" .aar)"   # index: artifactIds collide (two runtime-1.1.1)
  unzip -q -o "$aar" -d "$d"
  if grep -qxF "$aar" "$T/aars-main.lst"; then out="$T/classes"; else out="$T/test-classes"; fi
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -q -o "$j" -d "$out"
  done
  rm -f "$out/META-INF/MANIFEST.MF"
  [ "$out" = "$T/classes" ] || continue            # test-only AARs (androidx.test) carry no resources
  has_res=false
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res_args+=(-S "$d/res"); has_res=true; fi
  if $has_res || [ -s "$d/R.txt" ]; then          # the library's code may use its own R class
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    if [ -n "$pkg" ] && [ "$pkg" != "$APP_PKG" ] && [[ " ${pkgs[*]} " != *" $pkg "* ]]; then pkgs+=("$pkg"); fi
  fi
done < "$T/aars-all.lst"

extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-crunch \
  -M "$MANIFEST" \
  -S src/main/res "${res_args[@]}" \
  -I "$FRAMEWORK" \
  --extra-packages "$extra" \
  -J "$GEN" \
  -F "$APK"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/$MANIFEST
android_resource_apk=$PWD/$APK
android_custom_package=$APP_PKG
PROPS
echo "build-android.sh: $(wc -l < "$T/aars-all.lst") AARs, R for $APP_PKG + ${#pkgs[@]} library packages, $APK"
