#!/usr/bin/env bash
# Unpacks the support library AARs, puts their classes on the class path and compiles the app's
# resources with theirs, writing the R classes and the resource APK that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target
mkdir -p $out/generated-sources/r $out/classes $out/test-classes
args=(-S src/main/res)
pkgs=()
for f in $out/aar/*.aar; do
  d=${f%.aar}
  mkdir -p "$d" && (cd "$d" && jar xf "../$(basename "$f")")
  case $(basename "$d") in
    androidx.test*) dest=$out/test-classes ;;
    *) dest=$out/classes ;;
  esac
  [ -f "$d/classes.jar" ] && (cd "$dest" && jar xf "../../$d/classes.jar")
  if [ -d "$d/res" ]; then
    args+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $out/generated-sources/r \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $out/resources.ap_
# aapt refuses non-ASCII asset names (the app ships one), so the assets go into the APK with jar.
if [ -d src/main/assets ]; then (cd src/main && jar -u -M -f ../../$out/resources.ap_ assets); fi
