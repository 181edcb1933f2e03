#!/usr/bin/env bash
# Run by Maven at generate-sources with the AARs' classpath as $1.
# Unpacks each AAR's classes into target/classes (Maven puts no AAR on a classpath) and has
# Debian's aapt make R and the resource package that Robolectric loads (target/resources.ap_).
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
aars=$target/aars
gen=$target/generated-sources/aapt
mkdir -p "$target/classes" "$aars" "$gen"

res_dirs=()
IFS=: read -ra archives <<< "${1:-}"
for aar in "${archives[@]}"; do
  [ -f "$aar" ] || continue
  dir=$aars/$(basename "$aar" .aar)
  if [ ! -f "$dir/.unpacked" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes" -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA'
    done
    if [ -d "$dir/res" ]; then
      # aapt 10 rejects <id name="x"/> and the API 31 attribute android:lStar.
      find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
        -e 's#<id name="\([^"]*\)"\s*/>#<item name="\1" type="id"/>#g' \
        -e '/android:lStar/d' {} +
    fi
    touch "$dir/.unpacked"
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res_dirs+=(-S "$dir/res"); fi
done

# R classes only for the library packages that the unpacked classes refer to.
packages=$(grep -rhoa --include='*.class' '[a-z][a-z0-9_/]*/R\$[a-z]*' "$target/classes" \
  | sed 's#/R\$.*##' | sort -u | tr / . | grep -v '^com\.solvivio\.' | paste -sd: -)
manifests=$(cat "$aars"/*/AndroidManifest.xml 2>/dev/null | grep -o 'package="[^"]*"' | sed 's/package="\(.*\)"/\1/' | sort -u)
extra=$(comm -12 <(echo "$packages" | tr : '\n' | sort -u) <(echo "$manifests") | paste -sd: -)

# aapt 10 knows the attributes of API 29 only: it gets the manifest without the later ones.
grep -v -e 'android:dataExtractionRules=' -e 'android:foregroundServiceType=' \
  src/main/AndroidManifest.xml > "$target/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$target/AndroidManifest.xml" -S src/main/res "${res_dirs[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  ${extra:+--extra-packages "$extra"} -J "$gen" -F "$target/resources.ap_"
