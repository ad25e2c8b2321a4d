#!/bin/bash
# Unpacks the AARs that Maven copied to target/aar: their classes go on the classpath (Robolectric's
# own AARs on the test classpath), and aapt makes R and target/app.apk from the app's and their resources.
set -e
cd "$(dirname "$0")/target"
res=() packages=()
for aar in aar/*.aar; do
  dir=${aar%.aar}
  unzip -qo "$aar" -d "$dir"
  case $aar in
    */monitor-*|*/espresso-*) unzip -qo "$dir/classes.jar" -d test-classes ;;
    *) unzip -qo "$dir/classes.jar" -d classes ;;
  esac
  if [ -d "$dir/res" ]; then
    res+=(-S "$dir/res")
    packages+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml"))
  fi
done
mkdir -p gen test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -A ../src/main/assets -I /usr/share/android-framework-res/framework-res.apk -J gen -F app.apk \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
# Robolectric finds the app through this file
echo "android_resource_apk=$PWD/app.apk" > test-classes/com/android/tools/test_config.properties
