#!/bin/bash
# Called by Maven (generate-sources) with the target dir. target/aars.txt lists the AAR files
# (maven-dependency-plugin build-classpath). Unpacks their classes into target/classes, patches
# their res for aapt v1, and builds R.java + target/resources.ap_ with Debian's aapt.
set -euo pipefail
T=${1:-target}; cd "$(dirname "$0")"
# up to date? (so warm builds neither regenerate R.java nor recompile)
[ -f "$T/resources.ap_" ] && cmp -s "$T/aars.txt" "$T/aar/list" &&
  [ -z "$(find src/main/res src/main/AndroidManifest.xml src/main/assets "$0" -newer "$T/resources.ap_" 2>/dev/null)" ] && exit 0
rm -rf "$T/aar" "$T/generated-sources/r"; mkdir -p "$T/aar" "$T/classes" "$T/generated-sources/r"
res=(); pkgs=()
IFS=: read -ra aars < "$T/aars.txt" || true  # no trailing newline: read returns 1
for a in "${aars[@]}"; do
  d="$T/aar/$(basename "$a" .aar)"
  unzip -qo "$a" classes.jar 'libs/*' 'res/*' R.txt AndroidManifest.xml -d "$d" 2>/dev/null || true
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$T/classes"; fi
  done
  # R classes only for libraries that have resources (their code references <package>.R)
  if [ -s "$d/R.txt" ]; then pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"); fi
  if [ -d "$d/res" ]; then
    # aapt v1 quirks: <id name="x"/> -> <item type="id" name="x"/>; no format= on android: attrs;
    # forward references "@id/x" in layouts -> "@+id/x"
    find "$d/res" -name '*.xml' -exec sed -i -E -e 's#<id name="([^"]*)"[^/]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' -e 's#"@id/#"@+id/#g' {} +
    res+=(-S "$d/res")
  fi
done
assets=(); if [ -d src/main/assets ]; then assets=(-A src/main/assets); fi
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
cp "$T/aars.txt" "$T/aar/list"
