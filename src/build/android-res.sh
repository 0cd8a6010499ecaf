#!/bin/bash
# Link app + AAR resources with aapt v1, keep the ids of the committed R.java, build library R classes.
# Run by Maven (exec-maven-plugin, generate-sources) from ${basedir}, after dependency:copy-dependencies -> target/aar/*.aar
set -euo pipefail
APP_PKG=com.jaltetix.m00.oscard
T=target; FW=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/res-app $T/res-ids $T/gen-r $T/sym0 $T/aar-classes $T/aar-x
mkdir -p $T/res-app $T/res-ids/values $T/gen-r $T/sym0 $T/aar-classes $T/test-classes/com/android/tools
cp -r src/main/res/. $T/res-app/

# 1. every AAR: unpack; res dir (listed after the app's: first -S wins); package name; classes.jar + libs/*.jar
S=(); PKGS=()
for f in $T/aar/*.aar; do
  d=$T/aar-x/$(basename "$f" .aar); mkdir -p "$d"; unzip -qo "$f" -d "$d"
  if [ -d "$d/res" ]; then S+=(-S "$d/res")   # aapt v1 dialect: <item type="id">, no format on android: attrs,
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E -e 's#<id name="([^"]+)" ?/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' -e 's#<attr name="(android:[^"]+)" format="[^"]*"#<attr name="\1"#g' {} +
    find "$d/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +; fi   # no forward @id refs
  PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $T/aar-classes; done
done
# 2. poor man's manifest merge for Robolectric: the AARs' <application> children (services, receivers, meta-data such as
#    com.google.android.gms.version) and <uses-permission>s go into a copy of the app manifest,
#    used by aapt (-M) and by Robolectric
for m in $T/aar-x/*/AndroidManifest.xml; do   # one tag a line, then keep <uses-permission*> and <application>'s body
  tr '\n' ' ' < "$m" | sed 's/>[[:space:]]*/>\n/g' | awk '/<uses-permission/ { print; next }
    /<application[ >]/ && !/\/>$/ { s=1; next } /<\/application>/ { s=0 } s'
done | sed -E "s/\\$\{applicationId\}/$APP_PKG/g; s/ tools:[A-Za-z]+=\"[^\"]*\"//g" > $T/lib-manifest.xml
awk -v F=$T/lib-manifest.xml '/<\/application>/ { while ((getline l < F) > 0) if (l !~ /<uses-permission/) print l }
  /<application/ { while ((getline l < F) > 0) if (l ~ /<uses-permission/) print l; close(F) } { print }' \
  src/main/AndroidManifest.xml > $T/AndroidManifest.xml

EXTRA=$(printf '%s\n' "${PKGS[@]}" | grep -v "^$APP_PKG\$" | grep . | sort -u | paste -sd: -)
ASSETS=(); [ -d src/main/assets ] && ASSETS=(-A src/main/assets)
LINK=(aapt package -f --auto-add-overlay --no-version-vectors -M $T/AndroidManifest.xml -I $FW -S $T/res-app -S $T/res-ids "${S[@]}")

# 3. pass 1 lists every type and name (R.txt); values/public.xml = the committed R.java ids of the names that the
#    resources define (style Foo_Bar -> the
#    declared Foo.Bar) + one pinned entry for each other type: aapt v1 aborts "First type is not attr!" if a non-attr
#    type lands on 0x7f01, and non-public types fill the free type ids from 0x01 up. Public ids need an <item type="id">
#    (aapt v1 makes @+id ones too late): put in an overlay dir so a duplicate does no harm.
"${LINK[@]}" -J $T/sym0 --output-text-symbols $T/sym0 >/dev/null
R_JAVA=src/main/java/${APP_PKG//.//}/R.java
awk 'FILENAME ~ /\.xml$/ { s=$0; while (match(s, /<style name="[^"]+"/)) { n=substr(s, RSTART+13, RLENGTH-14); f=n; gsub(/\./, "_", f); st[f]=n; s=substr(s, RSTART+RLENGTH) } next }
     FILENAME ~ /R\.txt$/ { have[$2 SUBSEP $3]=1; if ($2 != "styleable" && !($2 in first)) { first[$2]=$3; order[++nt]=$2 } next }
     /static final class/ { t=$5 }
     t != "styleable" && /public static int [A-Za-z0-9_]+ = [0-9]+;/ && ((t SUBSEP $4) in have) { n=$4; v=$6; sub(/;/, "", v); if (t == "style" && (n in st)) n=st[n]
       if (t == "id") ids=ids "<item type=\"id\" name=\"" n "\"/>"; used[t]=1; usedid[int(v / 65536) % 256]=1; out[++no]=sprintf("  <public type=\"%s\" name=\"%s\" id=\"0x%08x\" />", t, n, v) }
     END { print "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>"; for (i=1; i<=no; i++) print out[i]
       tid=1; if (("attr" in first) && !("attr" in used)) { printf "  <public type=\"attr\" name=\"%s\" id=\"0x7f010000\" />\n", first["attr"]; usedid[1]=1 }
       for (i=1; i<=nt; i++) { t=order[i]; if (t in used || t == "attr") continue; while (tid in usedid || tid == 1) tid++
         printf "  <public type=\"%s\" name=\"%s\" id=\"0x7f%02x0000\" />\n", t, first[t], tid; usedid[tid]=1 }
       print "</resources>"; print "<resources>" ids "</resources>" > IDS }' IDS=$T/res-ids/values/ids.xml \
     src/main/res/values*/*.xml $T/sym0/R.txt "$R_JAVA" > $T/res-app/values/public.xml

# 4. pass 2: resource apk (with assets) + R.java for the app and for every library package
"${LINK[@]}" "${ASSETS[@]}" -F $T/resources.ap_ -m -J $T/gen-r --extra-packages "$EXTRA"

# 5. the app keeps its committed R.java; library R classes compiled next to the AAR classes
rm $T/gen-r/${APP_PKG//.//}/R.java
javac -nowarn -encoding UTF-8 -d $T/aar-classes $(find $T/gen-r -name R.java)

# 6. Robolectric (binary resources): manifest, resource apk, package
B=$(pwd)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n' \
  "$B/$T/AndroidManifest.xml" "$B/$T/resources.ap_" "$APP_PKG" > $T/test-classes/com/android/tools/test_config.properties
