#!/usr/bin/env bash
# Compiles the app's Android resources together with those of every library AAR (exploded under
# <build>/aar/main by pom.xml) with Debian's aapt (v1) and writes:
#   <build>/generated-sources/r/**/R.java  R for the app package and, through --extra-packages, for
#                                          every library package (same ids); a source root (build-helper)
#   <build>/robolectric/resources.ap_      the binary resource apk (+ assets) Robolectric loads
#                                          (android_resource_apk in com/android/tools/test_config.properties)
# Usage: aapt.sh <build dir> <AndroidManifest.xml> <res dir> <assets dir>
set -euo pipefail
BUILD=$1
MANIFEST=$2
RES=$3
ASSETS=$4
AAPT=${AAPT:-aapt}
FRAMEWORK_RES=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}

if ! command -v "$AAPT" >/dev/null 2>&1 || [ ! -f "$FRAMEWORK_RES" ]; then
  echo "aapt.sh: needs $AAPT and $FRAMEWORK_RES: apt-get install -y aapt android-framework-res" >&2
  exit 1
fi

GEN=$BUILD/generated-sources/r
OUT=$BUILD/robolectric
APK=$OUT/resources.ap_
LIBS=$BUILD/aar/main

inputs=("$MANIFEST" "$0")
[ -d "$RES" ] && inputs+=("$RES")
[ -d "$ASSETS" ] && inputs+=("$ASSETS")
[ -d "$LIBS" ] && inputs+=("$LIBS")
# Up to date? (a deleted file changes its directory's mtime, which find -newer sees too)
if [ -f "$APK" ] && [ -d "$GEN" ] && [ -z "$(find "${inputs[@]}" -newer "$APK" -print -quit)" ]; then
  echo "aapt.sh: R.java and $APK are up to date"
  exit 0
fi

rm -rf "$GEN"
mkdir -p "$GEN" "$OUT"

app_pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -n1)
res_args=()
[ -d "$RES" ] && res_args+=(-S "$RES")          # first -S wins: the app overrides its libraries
pkgs=()
while IFS= read -r lib_manifest; do
  dir=$(dirname "$lib_manifest")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$lib_manifest" | head -n1)
  if [ -n "$pkg" ] && [ "$pkg" != "$app_pkg" ]; then pkgs+=("$pkg"); fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res_args+=(-S "$dir/res"); fi
done < <(find "$LIBS" -path '*/exploded/AndroidManifest.xml' 2>/dev/null | LC_ALL=C sort)
extra=$(printf '%s\n' "${pkgs[@]+"${pkgs[@]}"}" | sed '/^$/d' | LC_ALL=C sort -u | paste -sd: -)

asset_args=()
[ -d "$ASSETS" ] && asset_args=(-A "$ASSETS")
extra_args=()
[ -n "$extra" ] && extra_args=(--extra-packages "$extra")

rm -f "$APK"
set -x
"$AAPT" package -f -m \
  --auto-add-overlay \
  --no-version-vectors \
  -M "$MANIFEST" \
  "${res_args[@]}" \
  "${asset_args[@]+"${asset_args[@]}"}" \
  -I "$FRAMEWORK_RES" \
  -J "$GEN" \
  "${extra_args[@]+"${extra_args[@]}"}" \
  -F "$APK"
set +x
# The project keeps its own com/mimelor/supermalkarawaci/Manifest.java; aapt's copy would be a duplicate class.
find "$GEN" -name Manifest.java -delete
