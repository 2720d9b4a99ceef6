#!/bin/bash
# Maven runs this in generate-sources. It unpacks the aars that Maven copied to target/aar, compiles
# the app's and the aars' resources with Debian's aapt into target/resources.ap_ (read by
# Robolectric) and the aars' R classes, and makes the site stand-in's self-signed certificate.
set -eu
t=target
rm -rf $t/lib $t/r
mkdir -p $t/lib $t/r $t/classes $t/test-classes $t/lstar/res/values
res=()
pkgs=()
for aar in $t/aar/*/*.aar; do
  scope=$(basename "$(dirname "$aar")")
  d=$t/lib/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  out=$t/classes
  [ "$scope" = test ] && out=$t/test-classes
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$out"
  if [ "$scope" != test ] && [ -d "$d/res" ]; then
    # aapt1 doesn't know the <id name=".."/> shorthand
    find "$d/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$d/res")
    pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
# Debian's framework-res.apk is API 29; androidx.core needs android:lStar (API 31) at its real id
echo '<manifest package="android"/>' > $t/lstar/AndroidManifest.xml
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > $t/lstar/res/values/attrs.xml
aapt package -f -x -M $t/lstar/AndroidManifest.xml -S $t/lstar/res -F $t/lstar.apk
# com.caltano.app.R is the source's own R.java; aapt writes only the libraries' R classes. Its
# warnings that the two attr tables differ in size are harmless.
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I $t/lstar.apk -I /usr/share/android-framework-res/framework-res.apk -F $t/resources.ap_ -J $t/r \
  --custom-package androidx.appcompat --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  2> >(grep -v '^ResourceType W' >&2)
javac -nowarn -d $t/classes $(find $t/r -name '*.java')
if [ ! -f $t/trust.p12 ]; then
  keytool -genkeypair -keystore $t/site.p12 -storepass changeit -alias site -keyalg RSA \
    -dname CN=movies.example -ext SAN=dns:movies.example -validity 3650
  keytool -exportcert -keystore $t/site.p12 -storepass changeit -alias site |
    keytool -importcert -noprompt -keystore $t/trust.p12 -storepass changeit -alias site
fi
