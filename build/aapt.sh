#!/usr/bin/env bash
# Links src/main/res with the AARs' res/ (unpacked in $2) by Debian's aapt: R classes into
# $3/generated-sources/r and the resource package $3/resources.ap_ that Robolectric loads.
set -euo pipefail
main=$1 aars=$2 out=$3
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$out/generated-sources/r" "$out/lstar/res/values"
# The API 29 framework-res lacks android:lStar, which androidx.core uses: declare it under its real id.
cat > "$out/lstar/AndroidManifest.xml" <<'XML'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
XML
cat > "$out/lstar/res/values/lstar.xml" <<'XML'
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
aapt package -f -x -M "$out/lstar/AndroidManifest.xml" -S "$out/lstar/res" -F "$out/lstar.apk"
res=(-S "$main/res") pkgs=()
for dir in "$aars"/*/; do
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] || continue
  # aapt v1 reads <id name="x"/> in values only as <item type="id" name="x"/>.
  grep -rlE '<id name=' "$dir/res" | xargs -r sed -i -E 's#<id name="([^"]+)"[^>]*/>#<item type="id" name="\1"/>#g'  || true
  res+=(-S "$dir/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -M "$main/AndroidManifest.xml" "${res[@]}" -I "$framework" -I "$out/lstar.apk" \
  -J "$out/generated-sources/r" -F "$out/resources.ap_" 2>"$out/aapt.log" || { cat "$out/aapt.log"; exit 1; }
