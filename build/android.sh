#!/usr/bin/env bash
# Run by the pom: fetches Capacitor with npm, puts the classes of the Android libraries that the pom
# copied to target/libs beside the app's, links every resource into one apk with aapt, writes the
# libraries' R classes and merges the assets, as Android's build would, for javac and Robolectric.
set -euo pipefail
cd "$(dirname "$0")/.."
npm ci --no-audit --no-fund
cap=node_modules/@capacitor/android/capacitor/src/main
out=target
rm -rf $out/aar $out/generated-sources/r $out/assets
mkdir -p $out/aar $out/classes $out/generated-sources/r $out/assets
res=(-S src/main/res -S $cap/res)
packages=com.getcapacitor.android
for lib in $out/libs/*; do
  if [[ $lib != *.aar ]]; then
    unzip -q -o "$lib" -d $out/classes
    continue
  fi
  dir=$out/aar/$(basename "$lib" .aar)
  unzip -q -o "$lib" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d $out/classes; fi
  done
  if [ -d "$dir/res" ]; then
    # aapt 1 reads neither the <id name="x"/> shorthand nor API 31's android:lStar.
    find "$dir/res" -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' \
      -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} +
    res+=(-S "$dir/res")
  fi
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
  # androidx.viewpager keeps its tracked R.java.
  if [ -s "$dir/R.txt" ] && [ "$package" != androidx.viewpager ]; then packages+=:$package; fi
done
cp -r src/main/assets/. $cap/assets/. $out/assets/
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml "${res[@]}" \
  -A $out/assets -I /usr/share/android-framework-res/framework-res.apk -F $out/resources.ap_ \
  -J $out/generated-sources/r --extra-packages $packages
# The app's R.java is tracked, its ids pinned by res/values/public.xml.
rm $out/generated-sources/r/bg/iska/app/R.java
