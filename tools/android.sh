#!/usr/bin/env bash
# Build step run by the pom (generate-sources): unpacks the AARs that Maven copied to target/aars,
# puts their classes on the class paths, and links the app's and the AARs' resources with aapt,
# which writes R.java and the resource table Robolectric reads.
set -euo pipefail
target=$1
framework=$2
root=$(cd "$(dirname "$0")/.." && pwd)

unpack() { # $1 = folder of .aar files, $2 = folder their classes go to
    mkdir -p "$2"
    for aar in "$1"/*.aar; do
        dir=$target/aar/$(basename "$aar" .aar)
        [ -d "$dir" ] && continue
        mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
        done
        if [ -d "$dir/res" ]; then
            # aapt v1 reads neither <id name=..> nor format= on android: attrs, nor "@id/" for new ids.
            find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i \
                -e 's/<id name=/<item type="id" name=/g' \
                -e 's/\(<attr name="android:[A-Za-z]*"\) format="[^"]*"/\1/g' \
                -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
            find "$dir/res" -name '*.xml' ! -path '*values*' -exec sed -i 's/"@id\//"@+id\//g' {} +
        fi
    done
}
unpack "$target/aars/main" "$target/classes"
unpack "$target/aars/test" "$target/test-classes"

res=(-S "$root/src/main/res")
packages=()
for aar in "$target"/aars/main/*.aar; do
    dir=$target/aar/$(basename "$aar" .aar)
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
mkdir -p "$target/generated-sources/r" "$target/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay --non-constant-id --min-sdk-version 21 --target-sdk-version 34 \
    -M "$root/src/main/AndroidManifest.xml" -I "$framework" "${res[@]}" -A "$root/src/main/assets" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$root/src/main/assets
android_resource_apk=$target/resources.ap_
android_custom_package=com.sytelor.app.android
EOF
