#!/bin/bash
# Maven runs this in generate-sources, after maven-dependency-plugin copied every AAR
# dependency (compile + test, transitive) to target/aar.
#  - each AAR's classes.jar is unpacked onto the class path: target/classes
#    (androidx.test.* test-only AARs, e.g. Robolectric's androidx.test:monitor: target/test-classes);
#  - Debian's aapt builds R.java for the app and for every library package, and the
#    resource apk target/resources.ap_ that Robolectric loads (test_config.properties).
set -euo pipefail
cd "$(dirname "$0")"
T=target
res=() pkgs=()
for a in $T/aar/*.aar; do
  d=${a%.aar}; rm -rf "$d"; unzip -qo "$a" -d "$d"
  case $a in */androidx.test.*) out=$T/test-classes ;; *) out=$T/classes ;; esac
  unzip -qo "$d/classes.jar" -d $out
  [ -n "$(ls -A "$d/res" 2>/dev/null)" ] && res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
mkdir -p $T/generated-sources/r
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)" \
  -J $T/generated-sources/r -F $T/resources.ap_
