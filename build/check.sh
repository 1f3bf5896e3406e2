#!/usr/bin/env bash
# Developer check (not used by CI): makes R from src/main/res into a private folder and compiles every
# source (src/main/java, stubs/java) with javac, keeping going past errors. Prints error counts per file.
# Usage: build/check.sh OUTDIR [grep-pattern-for-files-to-show]
# Needs one `mvn -q -B generate-sources dependency:build-classpath -Dmdep.outputFile=target/cp.txt` first.
set -uo pipefail
cd "$(dirname "$0")/.."
out=${1:?outdir}; pat=${2:-.}
rm -rf "$out"; mkdir -p "$out/r" "$out/classes"
args=(-S src/main/res); pkgs=()
for d in target/aar/*/; do
  d=${d%/}
  if [ -d "$d/res" ]; then args+=(-S "$d/res"); pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"); fi
done
if ! aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$out/r" -F "$out/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" > "$out/aapt.log" 2>&1; then
  echo "AAPT FAILED:"; grep -v '^$' "$out/aapt.log" | head -40
fi
cp=$(cat target/cp.txt):$(ls target/aar/*/classes.jar | tr '\n' ':')
find src/main/java stubs/java "$out/r" -name '*.java' 2>/dev/null > "$out/files.txt"
javac -nowarn -proc:none -encoding UTF-8 -source 8 -target 8 -Xmaxerrs 100000 -cp "$cp" -d "$out/classes" @"$out/files.txt" > "$out/javac.log" 2>&1
echo "javac errors: $(grep -c ': error:' "$out/javac.log")"
grep ': error:' "$out/javac.log" | cut -d: -f1 | sort | uniq -c | sort -rn | grep -E "$pat" | head -60
echo "(full log: $out/javac.log)"
