#!/bin/sh
# Run by pom.xml (generate-sources) after maven-dependency-plugin listed the AARs in target/aars.txt.
# Needs Debian's aapt and android-framework-res:  apt-get install -y aapt android-framework-res
set -eu
t=$PWD/target

# 1. Unpack each AAR to target/aar/<name>/ (maven has no 'aar' unarchiver), again only when the set changed.
if ! cmp -s "$t/aars.txt" "$t/aar/aars.txt"; then
  rm -rf "$t/aar"
  for f in $(tr ':' ' ' < "$t/aars.txt"); do
    d=$t/aar/$(basename "$f" .aar)
    mkdir -p "$d" && (cd "$d" && jar xf "$f" classes.jar AndroidManifest.xml R.txt res)
  done
  # aapt 1 does not know the <id name=".."/> shorthand that newer AARs use
  find "$t/aar" -path '*/res/values*' -name '*.xml' -exec sed -i \
    -e 's/<id name=/<item type="id" name=/g' -e 's#</id>#</item>#g' {} +
  cp "$t/aars.txt" "$t/aar/aars.txt"
fi

# 2. aapt: the app's res first, then one -S per AAR; R.java for the app and every AAR package.
set --
pkgs=
for d in "$t"/aar/*/; do
  if [ -d "$d/res" ]; then set -- "$@" -S "$d/res"; fi
  if [ -s "$d/R.txt" ]; then
    pkgs=$pkgs:$(sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  fi
done
rm -rf "$t/generated-sources/r" && mkdir -p "$t/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "$@" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "${pkgs#:}" -J "$t/generated-sources/r" -F "$t/resources.ap_"

# 3. Robolectric reads this from the test classpath (binary resources from the .ap_).
mkdir -p "$t/test-classes/com/android/tools"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOT
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=net.calrinex.support.livelet
EOT
