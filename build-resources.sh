#!/usr/bin/env bash
# Run by Maven (pom.xml, generate-sources). Unpacks the AARs that copy-dependencies put in target/aar,
# puts their classes in target/classes, and compiles src/main/res with every AAR's res through
# Debian's aapt: R.java for the app and each AAR's package in target/generated-sources/r, and the
# resource APK target/resources.ap_ that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/target"
mkdir -p classes generated-sources/r
res=() packages=()
for aar in aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
  [[ -f $dir/classes.jar ]] && unzip -qo "$dir/classes.jar" -d classes
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  [[ -d $dir/res ]] || continue
  res+=(-S "$dir/res")
  # What Debian's old aapt rejects in newer library resources.
  find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
    -e 's/<id name=/<item type="id" name=/g' \
    -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' \
    -e 's/(<attr name="android:[^"]*") format="[^"]*"/\1/g' {} +
  find "$dir/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's/"@id\//"@+id\//g' {} +
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r -F resources.ap_ \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
