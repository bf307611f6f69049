#!/bin/bash
# Builds the content database asset from ../src/main/sql/jalranix.sql, then compiles src/main/res with the
# AARs' resources (unpacked by ../libs) into target/resources.ap_ and R.java for the app's package and each
# AAR's, and points Robolectric at them.
set -euo pipefail
cd "$(dirname "$0")"
L=../libs/target/res
mkdir -p target/generated-sources/r target/classes/com/android/tools
rm -rf target/assets; mkdir -p target/assets
cp -r ../src/main/assets/. target/assets/
sqlite3 target/assets/jalranix.sqlite < ../src/main/sql/jalranix.sql
S=(); P=()
for p in $L/*.package; do S+=(-S "${p%.package}"); P+=("$(cat "$p")"); done
IFS=: ; pk="${P[*]}"; unset IFS
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${S[@]}" \
  --extra-packages "$pk" -I /usr/share/android-framework-res/framework-res.apk \
  -A target/assets -J target/generated-sources/r -F target/resources.ap_ 2>&1 | grep -v 'nothing matches overlay' | grep . || true
test -f target/resources.ap_
cat > target/classes/com/android/tools/test_config.properties <<EOT
android_merged_manifest=$PWD/../src/main/AndroidManifest.xml
android_merged_assets=$PWD/target/assets
android_resource_apk=$PWD/target/resources.ap_
android_custom_package=com.jalranix.app_fr
EOT
