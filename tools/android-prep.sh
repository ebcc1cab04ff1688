#!/bin/bash
# Unpack AARs (copied to $T/aar-files by maven-dependency-plugin), put their classes on the
# class path (target/classes; androidx.test* into target/test-classes), and generate R classes
# + a binary resource apk with Debian's aapt in ONE invocation (so ids in R and in the apk agree).
set -euo pipefail
T=$1; FW=$2; ANDROID_ALL=$3; BASE=$(cd "$T/.." && pwd); TOOLS=$(cd "$(dirname "$0")" && pwd)
# Stub "android" package holding the framework attrs newer than API 29 (ids taken from android-all's
# android.R$attr), passed to aapt as a 2nd -I so that e.g. android:lStar resolves with its real id.
STUB=$T/android-stub; rm -rf "$STUB"; mkdir -p "$STUB/res/values" "$STUB/cls"
unzip -q -o "$ANDROID_ALL" 'android/R$attr.class' -d "$STUB/cls"
MAXID=$(aapt dump resources "$FW" | sed -n 's/.*resource \(0x0101[0-9a-f]*\) android:attr\/.*/\1/p' | sort | tail -1)
javap -constants -cp "$STUB/cls" 'android.R$attr' | sed -n 's/.* int \([A-Za-z0-9_]*\) = \([0-9]*\);/\1 \2/p' |
  awk -v max=$((MAXID)) 'BEGIN{print "<resources>"} $2>max {printf "<attr name=\"%s\"/><public type=\"attr\" name=\"%s\" id=\"0x%08x\"/>\n",$1,$1,$2} END{print "</resources>"}' > "$STUB/res/values/public.xml"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$STUB/AndroidManifest.xml"
aapt package -f -x -M "$STUB/AndroidManifest.xml" -S "$STUB/res" -F "$STUB/android-stub.apk"
echo "android-prep: stub with $(grep -c '<public' "$STUB/res/values/public.xml") framework attrs newer than $MAXID"
AARS=$T/aars; GEN=$T/generated-sources/r; RESF=$T/res-filtered
rm -rf "$AARS" "$GEN" "$RESF"; mkdir -p "$AARS" "$GEN" "$RESF" "$T/classes" "$T/test-classes"
S_ARGS=(); PKGS=()
[ -d "$BASE/src/main/res" ] && S_ARGS+=(-S "$BASE/src/main/res")
[ -d "$BASE/src/main/assets" ] && S_ARGS+=(-A "$BASE/src/main/assets")
# dependents before dependencies so that their overrides win (aapt: first -S wins)
ORDER=$(ls "$T"/aar-files/*.aar | awk '{p=5} /material/{p=1} /appcompat/{p=2} /fragment|activity|recyclerview|drawerlayout|coordinatorlayout/{p=3} /androidx.core/{p=4} {print p" "$0}' | sort -n | cut -d" " -f2)
for f in $ORDER; do
  n=$(basename "$f" .aar); d=$AARS/$n
  unzip -q -o "$f" -d "$d"
  case "$n" in androidx.test*) dest=$T/test-classes;; *) dest=$T/classes;; esac
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$dest" -x 'META-INF/MANIFEST.MF' 2>/dev/null || true; done
  pkg=$(tr '\n' ' ' < "$d/AndroidManifest.xml" | sed -n 's/.*package="\([^"]*\)".*/\1/p')
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt/framework-res are API 29: drop resource folders qualified for API 30+
    mkdir -p "$RESF/$n"
    for rd in "$d"/res/*; do
      b=$(basename "$rd")
      if [[ "$b" =~ -v([0-9]+)$ ]] && [ "${BASH_REMATCH[1]}" -ge 30 ]; then continue; fi
      cp -r "$rd" "$RESF/$n/"
    done
    S_ARGS+=(-S "$RESF/$n"); PKGS+=("$pkg")
  elif [ -n "$pkg" ]; then PKGS+=("$pkg"); fi
done
python3 "$TOOLS/fixres.py" "$RESF" ${STRIP_ATTRS:-}
# the R classes the code imports besides the manifest package's
PKGS+=(com.ralsaria.mapslibrary app.map com.ralsaria.bwma)
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)
MANIFEST=$BASE/src/main/AndroidManifest.xml
set -x
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$MANIFEST" -I "$FW" -I "$STUB/android-stub.apk" -J "$GEN" -F "$T/resources.ap_" \
  --extra-packages "$EXTRA" "${S_ARGS[@]}"
set +x
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_resource_apk=$T/resources.ap_
android_custom_package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1)
PROPS
echo "android-prep: $(ls "$T"/aar-files/*.aar | wc -l) AARs, $(find "$GEN" -name R.java | wc -l) R.java files"
