#!/bin/bash
# Called by Maven (exec-maven-plugin, generate-sources) after maven-dependency-plugin has copied
# every AAR dependency (all scopes) to target/aar/. Needs: apt-get install aapt android-framework-res unzip
#  1. unpacks each AAR's classes.jar (and libs/*.jar) into target/classes, which is on every class path
#  2. rewrites the aapt2-only syntax of AAR resources that Debian's aapt (v1, API 29) rejects
#  3. aapt: app + AAR resources -> target/resources.ap_ (Robolectric's binary resources) and R.java
#     for the app package and com.welnolin.idcheckio.sdk; each library package gets an R with the names of its R.txt
set -euo pipefail
FW=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || ! command -v unzip >/dev/null || [ ! -f "$FW" ]; then
  echo "build-res.sh: run: apt-get install -y aapt android-framework-res unzip" >&2; exit 1
fi
OUT=target; GEN=$OUT/generated-sources/r
mkdir -p "$OUT/classes" "$GEN"
res=(); libs=()
for aar in "$OUT"/aar/com.timehop.*.aar; do   # built on the old support library: jetify it (no output once done)
  java -cp "$(echo "$OUT"/jetifier/*.jar | tr ' ' :)" Jetify.java "$aar" "$aar.new" && if [ -f "$aar.new" ]; then mv "$aar.new" "$aar"; fi
done
for aar in "$OUT"/aar/*.aar; do
  d=${aar%.aar}/
  unzip -qo "$aar" classes.jar 'libs/*' 'res/*' AndroidManifest.xml R.txt -d "$d" 2>/dev/null || [ $? = 11 ]  # 11: a name absent
  for j in "$d"classes.jar "$d"libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$OUT/classes"; fi
  done
  if [ -s "$d"R.txt ]; then libs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d"AndroidManifest.xml | head -1)=$d"); fi
  [ -d "$d"res ] || continue
  res+=(-S "$d"res)
  rm -rf "$d"res/*-v3[0-9]                       # API 30+ qualifiers can't link against API 29 framework-res
  find "$d"res -path '*/values*/*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e 's#<dimen name="([^"]*)">([-0-9.]+%p?)</dimen>#<item type="dimen" format="fraction" name="\1">\2</item>#g' \
    -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#g' \
    -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
    -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' {} +
  find "$d"res -name '*.xml' ! -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +   # v1 wants @+id for forward refs
  if grep -rqs '<macro ' "$d"res/values*/; then    # expand aapt2 <macro>s
    perl -0ne 'print "$1\t$2\n" while /<macro name="([^"]+)">([^<]*)<\/macro>/g' "$d"res/values*/*.xml > "$d"macros.tsv
    find "$d"res -name '*.xml' -exec perl -pi -e 'BEGIN { open F, "<", "'"$d"'macros.tsv"; while (<F>) { chomp; my ($k, $v) = split /\t/; $m{$k} = $v } }
      s#<macro name="[^"]*">[^<]*</macro>##g; 1 while s#\@macro/([\w.]+)#$m{$1}#g' {} +
  fi
done
assets=(); for a in src/main/assets src/test/assets; do if [ -d $a ]; then assets+=(-A $a); fi; done   # test assets: Robolectric reads this APK only
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" "${assets[@]}" \
  -I "$FW" -J "$GEN" -F "$OUT/resources.ap_" --output-text-symbols "$OUT" \
  --extra-packages com.welnolin.idcheckio.sdk
for l in "${libs[@]}"; do          # library R: its own R.txt names, values from the app's R.txt
  pkg=${l%%=*}; mkdir -p "$GEN/${pkg//.//}"
  awk -v pkg="$pkg" 'NR == FNR { k = $2 " " $3; $1 = $2 = $3 = ""; v[k] = substr($0, 4); next }
    ($2 " " $3) in v { b[$2] = b[$2] "    public static final " $1 " " $3 " = " v[$2 " " $3] ";\n" }
    END { print "package " pkg ";\npublic final class R {"; for (t in b) print "  public static final class " t " {\n" b[t] "  }"; print "}" }' \
    "$OUT/R.txt" "${l#*=}R.txt" > "$GEN/${pkg//.//}/R.java"
done
