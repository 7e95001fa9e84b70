#!/usr/bin/env bash
# Android part of the Maven build (no Gradle, no Android SDK):
#  - unpack the AARs that maven-dependency-plugin copied to target/aar/{main,test}
#  - put their classes (classes.jar + libs/*.jar) into target/classes (main) or target/test-classes (test)
#  - compile app + library resources with Debian's aapt v1 against framework-res.apk (API 29):
#      R.java for the app and for each library whose classes use their own R -> target/generated-sources/r
#      binary resources + manifest (+ assets)                               -> target/android/resources.ap_
#  - make the database asset assets/ccrdb from src/main/sql/ccrdb.sql (sqlite3)
#  - copy the manifest Robolectric reads                                     -> target/android/AndroidManifest.xml
# Needs: apt-get install -y aapt android-framework-res unzip sqlite3
set -euo pipefail

BASE=$1                      # project basedir
OUT=$2                       # project build directory (target)
FRAMEWORK_RES=${3:-/usr/share/android-framework-res/framework-res.apk}

for tool in aapt unzip sqlite3; do
  command -v "$tool" >/dev/null || { echo "android-build.sh: '$tool' missing: apt-get install -y aapt android-framework-res unzip sqlite3" >&2; exit 1; }
done
[ -f "$FRAMEWORK_RES" ] || { echo "android-build.sh: $FRAMEWORK_RES missing: apt-get install -y android-framework-res" >&2; exit 1; }

MANIFEST=$BASE/src/main/AndroidManifest.xml
APP_PACKAGE=$(grep -o '\bpackage="[^"]*"' "$MANIFEST" | head -1 | cut -d'"' -f2)
AAR=$OUT/aar
X=$AAR/unpacked
GEN=$OUT/generated-sources/r
ANDROID=$OUT/android
rm -rf "$X" "$GEN" "$ANDROID"
mkdir -p "$X" "$GEN" "$ANDROID" "$OUT/classes" "$OUT/test-classes"

res_args=()
r_packages=()
for scope in main test; do
  dest=$OUT/classes; [ "$scope" = test ] && dest=$OUT/test-classes
  for aar in "$AAR/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    d=$X/$name
    mkdir -p "$d"
    unzip -qo "$aar" -d "$d"
    for jar in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$dest" -x 'META-INF/MANIFEST.MF' 'module-info.class' 'META-INF/versions/*'
    done
    [ "$scope" = main ] || continue
    pkg=$(grep -o '\bpackage="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      # aapt v1 does not know aapt2's <id name="x"/> shorthand
      find "$d/res" -path '*/values*' -name '*.xml' -exec \
        sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g; s#<id name="([^"]+)"[[:space:]]*>[[:space:]]*</id>#<item type="id" name="\1"/>#g' {} +
      find "$d/res" -path "*/values*" -name "*.xml" -exec sed -i "/name=\"android:lStar\"/d" {} +
      res_args+=(-S "$d/res")
    fi
    # the library's code refers to <pkg>.R -> aapt must generate that R too
    # ("|| true": grep -q exits at the first hit, unzip then dies of SIGPIPE, pipefail would turn that into "no")
    if [ -f "$d/classes.jar" ] && { unzip -p "$d/classes.jar" || true; } | grep -aq "${pkg//.//}/R\\$"; then
      r_packages+=("$pkg")
    fi
  done
done

app_res=(-S "$BASE/src/main/res")
ASSETS=$OUT/assets
rm -rf "$ASSETS"; mkdir -p "$ASSETS"
[ -d "$BASE/src/main/assets" ] && cp -r "$BASE/src/main/assets/." "$ASSETS/"
sqlite3 "$ASSETS/ccrdb" < "$BASE/src/main/sql/ccrdb.sql"
assets=(-A "$ASSETS")
extra=(); [ ${#r_packages[@]} -gt 0 ] && extra=(--extra-packages "$(IFS=:; echo "${r_packages[*]}")")

# First -S wins on conflicts: app resources before library resources.
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$MANIFEST" \
  "${app_res[@]}" "${res_args[@]}" \
  "${assets[@]}" \
  -I "$FRAMEWORK_RES" \
  -J "$GEN" \
  -F "$ANDROID/resources.ap_" \
  "${extra[@]}"

cp "$MANIFEST" "$ANDROID/AndroidManifest.xml"
echo "android-build.sh: $APP_PACKAGE + R for ${#r_packages[@]} libraries: ${r_packages[*]}"
