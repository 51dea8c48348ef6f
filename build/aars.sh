#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks each AAR that dependency:copy-dependencies put in
# target/aar, then lets Debian's aapt compile the app's resources with the libraries' into the
# resource apk that Robolectric loads, and make R for the app and for each library.
set -euo pipefail
aars=$1 rdir=$2 apk=$3
base=$(pwd)
cd "$aars"
res=() pkgs=()
for a in *.aar; do
  d=${a%.aar}
  mkdir -p "$d"
  (cd "$d" && jar xf "../$a")
  [ -n "$(ls -A "$d/res" 2>/dev/null)" ] || continue
  res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
# androidx.core declares android:lStar (API 31), which Debian's framework-res does not know.
sed -i '/name="android:lStar"/d' core/res/values/values.xml
# Debian's aapt knows <item type="id">, not the shorter <id>.
sed -i 's/<id name=/<item type="id" name=/' */res/values/values.xml
mkdir -p "$rdir"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk -S "$base/src/main/res" "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$rdir" -F "$apk"
