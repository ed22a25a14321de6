#!/usr/bin/env bash
# Called by pom.xml at generate-sources: unpacks the AARs that Maven copied, puts their classes
# on the class paths (Robolectric's test-only ones on the test class path) and builds the
# resources with Debian's aapt2 into target/resources.ap_ and R classes in generated-sources/r.
set -euo pipefail
t=target
cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf $t/aar $t/flat $t/generated-sources/r
mkdir -p $t/aar $t/flat $t/classes $t/test-classes $t/generated-sources/r
libs=()
for f in $t/aar-all/*.aar; do
  n=$(basename "$f" .aar)
  d=$t/aar/$n
  unzip -qo "$f" -d "$d"
  out=$t/test-classes
  if [ -e "$t/aar-main/$n.aar" ]; then
    out=$t/classes
    if [ -d "$d/res" ]; then
      aapt2 compile --dir "$d/res" -o "$t/flat/$n.zip"
      libs+=(-R "$t/flat/$n.zip")
    fi
  fi
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$out" -x 'META-INF/*'; fi
done
aapt2 compile --dir $cap/res -o $t/flat/capacitor.zip
aapt2 compile --dir src/main/res -o $t/flat/app.zip
aapt2 link --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
  --manifest src/main/AndroidManifest.xml "${libs[@]}" -R $t/flat/capacitor.zip -R $t/flat/app.zip \
  -A src/main/assets -A $cap/assets --java $t/generated-sources/r -o $t/resources.ap_ \
  --extra-packages androidx.appcompat:androidx.appcompat.resources:androidx.core:androidx.fragment:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate:com.getcapacitor.android
# The hand-written R classes in src/main/java stand in for these two.
rm -f $t/generated-sources/r/com/pelbevia/app/R.java $t/generated-sources/r/androidx/coordinatorlayout/R.java
