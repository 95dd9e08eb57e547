#!/usr/bin/env bash
# Unpacks each AAR's classes onto the class path (main into target/classes, test-only into
# target/test-classes) and links the app's resources with every AAR's through Debian's aapt:
# R classes of the libraries into target/generated-sources/r, the resource table for Robolectric
# into target/resources.ap_. Fails when aapt gives the app's resources other ids than R.java.
set -euo pipefail
t=target
rm -rf "$t/aar/x" "$t/generated-sources/r"
mkdir -p "$t/aar/x" "$t/generated-sources/r" "$t/classes" "$t/test-classes"
overlays=() packages=()
for kind in main test; do
  out=$t/classes; [ "$kind" = test ] && out=$t/test-classes
  for aar in "$t/aar/$kind"/*.aar; do
    dir=$t/aar/x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$out"; done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      # aapt v1 reads neither <id name="x"/> nor android:lStar.
      find "$dir/res" -name '*.xml' -exec sed -i -e 's#<id name="\([^"]*\)"\s*/>#<item name="\1" type="id"/>#g' -e '/android:lStar/d' {} +
      overlays+=(-S "$dir/res")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
  done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${overlays[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$t/generated-sources/r" -F "$t/resources.ap_"
generated=$t/generated-sources/r/com/example/wirelessphotomonitor/R.java
# R.java is checked in: every id it names must be the one aapt gave.
grep -oE '[a-z0-9_]+ = 0x[0-9a-f]+' src/main/java/com/example/wirelessphotomonitor/R.java | while read -r name _ id; do
  grep -q "int $name=$id;" "$generated" || { echo "R.java: $name is not $id in aapt's table" >&2; exit 1; }
done
rm "$generated"
