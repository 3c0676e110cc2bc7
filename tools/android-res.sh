#!/usr/bin/env bash
# Compile app + AAR resources with Debian's aapt2 against framework-res (API 29), no Android SDK:
#   target/generated-sources/r/**/R.java     R for the app package and every AAR package (same ids)
#   target/res/resources.ap_                 binary resources + compiled manifest (Robolectric binary mode)
#   target/generated-test-resources/com/android/tools/test_config.properties
# Ids listed in the committed R.java files (KEEP_R below) are pinned with --stable-ids, and those packages
# are not regenerated, so the committed files stay valid.
set -euo pipefail
cd "$(dirname "$0")/.."
FW=/usr/share/android-framework-res/framework-res.apk
OUT=${RES_OUT:-target/res}; GEN=${R_GEN:-target/generated-sources/r}; TCFG=${TCFG_OUT:-target/generated-test-resources/com/android/tools}
KEEP_R="src/main/java/androidx/cardview/R.java src/main/java/fr/velnerel/realmtools/R.java"
rm -rf "$OUT" "$GEN"; mkdir -p "$OUT/c" "$GEN" "$TCFG"
OUT=$(cd "$OUT" && pwd)
APP_PKG=$(grep -o 'package="[^"]*"' src/main/AndroidManifest.xml | head -1 | cut -d'"' -f2)
keep_pkgs=" $APP_PKG "; for f in $KEEP_R; do keep_pkgs+="$(sed -n 's/^package \(.*\);/\1/p' "$f") "; done

# 1. stable ids from the committed R.java files (R field name -> resource name: '_' -> '.' for styles)
: > "$OUT/stable-ids.txt"
for f in $KEEP_R; do
  awk -v P="$APP_PKG" '/static final class [a-z]+ /{t=$5} /public static final int [A-Za-z0-9_]+ = [0-9]+;/ && t!="styleable"{
      n=$5; v=$7; sub(/;/,"",v); if (t=="style") gsub(/_/,".",n); printf "%s:%s/%s = 0x%08x\n", P, t, n, v }' "$f" >> "$OUT/stable-ids.txt"
done
sort -u -o "$OUT/stable-ids.txt" "$OUT/stable-ids.txt"

# 2. compile: one zip of .flat files per AAR, then the app
overlays=(); extra=()
i=0
while IFS=$'\t' read -r gav pkg res; do
  i=$((i+1))
  if [ "$res" != - ]; then aapt2 compile --dir "$res" -o "$OUT/c/$i.zip"; overlays=("$OUT/c/$i.zip" "${overlays[@]}"); fi
  case "$keep_pkgs" in *" $pkg "*) ;; *) extra+=("$pkg");; esac
done < .aar/libs.txt
aapt2 compile --dir src/main/res -o "$OUT/c/app.zip"
# 3. link: libraries as overlays, later wins (dependencies first, app last), ids pinned
R_ARGS=(); for o in "${overlays[@]}" "$OUT/c/app.zip"; do R_ARGS+=(-R "$o"); done
extra_csv=$(printf '%s\n' "${extra[@]}" | sort -u | paste -sd: -)
ASSETS=$PWD/src/main/assets; [ -d "$ASSETS" ] || { ASSETS=$OUT/assets; mkdir -p "$ASSETS"; }
aapt2 link -I "$FW" --manifest src/main/AndroidManifest.xml --auto-add-overlay -A "$ASSETS" \
  --min-sdk-version 21 --target-sdk-version 30 --stable-ids "$OUT/stable-ids.txt" \
  --java "$GEN" --extra-packages "$extra_csv" --output-text-symbols "$OUT/R.txt" \
  -o "$OUT/resources.ap_" "${R_ARGS[@]}"
unzip -o -q "$OUT/resources.ap_" AndroidManifest.xml -d "$OUT/apk-manifest"   # binary, for reference
# Robolectric (binary resources) needs only android_resource_apk: it reads the compiled manifest inside it
cat > "$TCFG/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$OUT/resources.ap_
android_merged_assets=$ASSETS
android_custom_package=$APP_PKG
PROPS
echo "android-res: $(find "$GEN" -name R.java | wc -l) R.java files, $OUT/resources.ap_"
