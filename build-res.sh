#!/usr/bin/env bash
# Android resource step of the Maven build: unpacks the AARs' classes, compiles and links all resources
# with Debian's aapt2 into the resource apk that Robolectric loads, keeping the ids of the committed
# R.java files, and makes the test keystore for the HTTPS backend stand-in.
# Usage: build-res.sh BUILD_DIR FRAMEWORK_RES_APK
set -euo pipefail
B=$1; FW=$2
ROOT=$(cd "$(dirname "$0")" && pwd)
AAPT2=$(command -v aapt2 || echo /usr/lib/android-sdk/build-tools/debian/aapt2)
rm -rf "$B/aar-classes" "$B/aar" "$B/flat" "$B/generated-sources/r"
mkdir -p "$B/aar-classes" "$B/aar" "$B/flat" "$B/generated-sources/r"

# Classes of every AAR (classes.jar and libs/*.jar) into one folder, Kotlin module files kept.
pkgs=()
for a in "$B"/aars/*.aar; do
  n=$(basename "$a" .aar); d="$B/aar/$n"
  mkdir -p "$d"; unzip -qo "$a" -d "$d"
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$B/aar-classes"
  done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    rm -rf "$d"/res/*-v31 "$d"/res/*-v33 "$d"/res/*-v34
    "$AAPT2" compile --dir "$d/res" -o "$B/flat/$n.flata"
  fi
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done

# API 31's android:lStar, named by core's styleables, is unknown to the API 29 framework: a tiny
# framework package that declares it.
L="$B/lstar"; mkdir -p "$L/res/values"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$L/AndroidManifest.xml"
cat > "$L/res/values/attrs.xml" <<'EOF'
<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>
EOF
"$AAPT2" compile --dir "$L/res" -o "$L/res.flata"
"$AAPT2" link -x --manifest "$L/AndroidManifest.xml" -o "$L/lstar.apk" "$L/res.flata"

# Stable ids from the committed R.java files ("A_B" of a style is the resource "A.B").
for r in src/main/java/com/talrivan/chiaki/R.java src/main/java/androidx/recyclerview/R.java; do
  awk '/static final class /{t=$5} t!="styleable" && /public static int [A-Za-z_0-9]+ = [0-9]+;/{
         n=$4; if (t=="style") gsub("_", ".", n); printf "com.talrivan.chiaki:%s/%s = 0x%08x\n", t, n, $6 }' \
    "$ROOT/$r"
done | sort -u > "$B/stable-ids.txt"

"$AAPT2" compile --dir "$ROOT/src/main/res" -o "$B/flat/zz-app.flata"
extra=$(printf '%s\n' "${pkgs[@]}" | grep -v '^com.talrivan.chiaki$' | sort -u | paste -sd: -)
"$AAPT2" link -I "$FW" -I "$L/lstar.apk" --manifest "$ROOT/src/main/AndroidManifest.xml" --auto-add-overlay \
  $(for f in "$B"/flat/*.flata; do echo -R "$f"; done) -o "$B/resources.ap_" --java "$B/generated-sources/r" \
  --non-final-ids --extra-packages "$extra" --stable-ids "$B/stable-ids.txt"
# The committed R classes are compiled instead of the generated ones.
rm -f "$B/generated-sources/r/com/talrivan/chiaki/R.java" "$B/generated-sources/r/androidx/recyclerview/R.java"

# Self-signed certificate of the backend stand-in, trusted by the tests and the start command.
[ -f "$B/shurit-test.p12" ] || keytool -genkeypair -keystore "$B/shurit-test.p12" -storetype PKCS12 \
  -storepass changeit -keypass changeit -alias shurit -keyalg RSA -keysize 2048 -validity 3650 \
  -dname CN=localhost -ext san=ip:127.0.0.1,dns:localhost >/dev/null 2>&1
