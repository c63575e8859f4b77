#!/usr/bin/env bash
# Called by Maven: unpacks the AARs it copied into target/aar (the app's) and target/aar-test (the tests'),
# puts their classes on the class paths, and makes R and the resource file with Debian's aapt.
set -eu
cd "$(dirname "$0")/target"
res=()
for aar in aar/*.aar aar-test/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
  classes=classes; case $aar in aar-test/*) classes=test-classes;; *) [ ! -d "$dir/res" ] || res+=(-S "$dir/res");; esac
  [ ! -f "$dir/classes.jar" ] || unzip -qo "$dir/classes.jar" -d "$classes"
done
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -A ../src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages androidx.appcompat:androidx.appcompat.resources:androidx.core:com.airbnb.lottie \
  -J generated-sources/r -F resources.ap_
