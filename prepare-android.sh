#!/usr/bin/env bash
# Unpacks the library AARs, puts their classes on the class path and makes R and the resource apk with Debian's aapt.
# Usage: bash prepare-android.sh target   (run by the pom in generate-sources)
set -euo pipefail
T=$1
mkdir -p "$T/aars" "$T/classes" "$T/generated-sources/r" "$T/aapt-ids/res/values"
res=() pkgs=()
for aar in $(cd "$T/aar-files" && find . -name '*.aar' | sort); do
  d="$T/aars/$(dirname "$aar")"
  if [ ! -f "$d/.done" ]; then
    mkdir -p "$d" && unzip -q -o "$T/aar-files/$aar" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$T/classes"; done
    if [ -d "$d/res" ]; then
      # translations are not needed here, and some are not valid for aapt v1
      find "$d/res" -maxdepth 1 -type d -regextype egrep -regex '.*/values-([a-z]{2,3}(-r[A-Z]{2})?|b\+[^/]*)(-v[0-9]+)?' -exec rm -rf {} +
      find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"( */>|></id>)#<item type="id" name="\1"/>#g' \
        -e 's#(<attr) format="[^"]*" (name="android:[^"]*")#\1 \2#g' -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' {} +
    fi
    touch "$d/.done"
  fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
{
  echo '<?xml version="1.0" encoding="utf-8"?><resources>'
  grep -rhoE '@\+?id/[A-Za-z0-9_.]+' src/main/res "$T/aars" --include='*.xml' 2>/dev/null | sed -E 's#@\+?id/##' | sort -u \
    | sed 's#.*#<item type="id" name="&"/>#'
  echo '</resources>'
} > "$T/aapt-ids/res/values/ids.xml"
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --no-version-vectors -J "$T/generated-sources/r" -M src/main/AndroidManifest.xml \
  -S src/main/res "${res[@]}" -S "$T/aapt-ids/res" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$T/app.ap_"
