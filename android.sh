#!/bin/sh
# Android's build tools' part, run by Maven with the JDK's home: unpacks the AARs into target/classes,
# makes R and the resource apk with aapt, builds libjniTest.so and tells Robolectric where they lie.
set -e
cd target
rm -rf aar && mkdir -p aar classes lib r assets test-classes/com/android/tools
res= pkgs=
for a in dependency/*.aar; do
  x=aar/$(basename $a .aar)
  unzip -qo $a -d $x
  for j in $x/classes.jar $x/libs/*.jar; do [ -f $j ] && unzip -qo $j -d classes; done
  if [ -d $x/res ]; then
    find $x/res -path '*values*' -type f -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res="$res -S $x/res"
    pkgs=$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $x/AndroidManifest.xml)
  fi
done
m=$(cd ../src/main && pwd)
aapt package -f -m --auto-add-overlay -M $m/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -S $m/res $res --extra-packages ${pkgs#:} -J r -F app.apk
javac -nowarn -d classes $(find r -name R.java)
gcc -shared -fPIC -Wall -I$1/include -I$1/include/linux -o lib/libjniTest.so $m/cpp/jniTest.c
cat > test-classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$m/AndroidManifest.xml
android_merged_assets=$PWD/assets
android_resource_apk=$PWD/app.apk
android_custom_package=com.example.jnitest
END
