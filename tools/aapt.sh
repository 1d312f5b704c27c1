#!/usr/bin/env bash
# Packs the app's resources with those of every unpacked AAR (Debian's aapt 1), writes R.java for the
# libraries' packages and the resource table that Robolectric reads. Called by Maven:
# aapt.sh BUILD_DIR LOCAL_REPOSITORY; each AAR that pom.xml names is unpacked into BUILD_DIR/aar/ARTIFACT first.
set -euo pipefail
build=$1
root=$(cd "$(dirname "$0")/.." && pwd)
sed -n 's#.*<groupId>\([^<]*\)</groupId><artifactId>\([^<]*\)</artifactId><version>\([^<]*\)</version><type>aar</type>.*#\1 \2 \3#p' \
    "$root/pom.xml" | while read -r group artifact version; do
    file=$2/${group//.//}/$artifact/$version/$artifact-$version.aar
    into=$build/aar/$group-$artifact
    [[ $into/classes.jar -nt $file ]] && continue
    rm -rf "$into" && mkdir -p "$into"
    unzip -q -o "$file" classes.jar AndroidManifest.xml -d "$into"
    unzip -q -o "$file" 'res/*' -d "$into" 2>/dev/null || true
done
copies=$build/aapt-res
gen=$build/generated-sources/r
rm -rf "$copies" "$gen" && mkdir -p "$copies" "$gen"
args=()
packages=()
for aar in "$build"/aar/*/; do
    name=$(basename "$aar")
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)
    [[ -n $package && " ${packages[*]} " != *" $package "* ]] && packages+=("$package")
    [[ -d $aar/res ]] || continue
    cp -r "$aar/res" "$copies/$name"
    # aapt 1 wants <item type="id"> and knows no android:lStar (API 31).
    find "$copies/$name" -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
        -e '/<attr name="android:lStar"\s*\/>/d' -e 's#\s*android:lStar="[^"]*"##g' {} +
    args+=(-S "$copies/$name")
done
# Robolectric reads this manifest: the app's own, with the activity that Compose's test rule starts.
mkdir -p "$build/assets" "$build/manifest"
sed 's#</application>#    <activity android:name="androidx.activity.ComponentActivity" android:exported="true" />\n    </application>#' \
    "$root/src/main/AndroidManifest.xml" > "$build/manifest/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay -M "$build/manifest/AndroidManifest.xml" -S "$root/src/main/res" "${args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$gen" -F "$build/resources.ap_"
# The first commit holds the app's own R.java, with the same numbers (res/values/public.xml).
rm -f "$gen/ru/quarivel/floordemo/R.java"
