#!/usr/bin/env bash
# Maven's part of an Android build: unpacks the AARs that maven-dependency-plugin copied into
# target/aars (and target/test-aars), puts their classes on the class path, runs Debian's aapt
# over the app's and the libraries' resources to make R and target/resources.apk, and writes the
# file through which Robolectric finds the manifest and those resources.
set -euo pipefail
cd "$(dirname "$0")/.."
target=$PWD/target
framework=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$framework" ] ||
  { echo "aapt and $framework are needed: apt-get install -y aapt android-framework-res" >&2; exit 1; }

# unpack DIR_OF_AARS CLASSES_DIR: each AAR into target/aar/NAME, its jars into CLASSES_DIR
unpack() {
  mkdir -p "$2"
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    local dir=$target/aar/$(basename "$aar" .aar)
    rm -rf "$dir" && mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar")
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -e "$jar" ] && (cd "$2" && jar xf "$jar")
    done
    rm -rf "$2/META-INF"
  done
}
unpack "$target/aars" "$target/classes"
unpack "$target/test-aars" "$target/test-classes"

resources=(-S src/main/res)
packages=()
for dir in "$target"/aar/*; do
  [ -d "$dir/res" ] && resources+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")

rm -rf "$target/generated-sources/r" && mkdir -p "$target/generated-sources/r"
if ! out=$(aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
    -M src/main/AndroidManifest.xml "${resources[@]}" -A src/main/assets -I "$framework" \
    -J "$target/generated-sources/r" -F "$target/resources.apk" 2>&1); then
  echo "$out" >&2
  exit 1
fi

config=$target/test-classes/com/android/tools
mkdir -p "$config"
cat > "$config/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.apk
android_custom_package=veltafen.blocker
EOF
