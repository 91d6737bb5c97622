#!/usr/bin/env bash
# Run by Maven in generate-sources. Maven copies the AARs but puts none of their classes on a
# class path, and it has no Android resource step. This unpacks each AAR's classes into
# target/classes (test-only AARs into target/test-classes), then compiles the manifest and the
# resources of the app and of the AARs with aapt into the R classes and target/resources.ap_,
# which Robolectric loads.
set -euo pipefail
base=$1
target=$2
work=$target/aar
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$work/gen" "$target/classes" "$target/test-classes" "$target/generated-sources/r"

res_args=()
packages=com.brabelor
unpack() {
    local aars=$1 classes=$2 aar name dir jar pkg
    for aar in "$aars"/*.aar; do
        [ -e "$aar" ] || continue
        name=$(basename "$aar" .aar)
        dir=$work/$name
        if [ ! -d "$dir" ]; then
            mkdir -p "$dir"
            unzip -qo "$aar" -d "$dir"
            for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
                [ -e "$jar" ] && unzip -qo "$jar" -d "$classes" -x 'META-INF/*'
            done
            # aapt1 takes no <id name="x"/> in values files.
            if [ -d "$dir/res" ]; then
                find "$dir/res" -path '*values*' -name '*.xml' \
                    -exec sed -i 's|<id name="\([^"]*\)"[[:space:]]*/>|<item type="id" name="\1"/>|g' {} +
            fi
        fi
        [ "$classes" = "$target/classes" ] || continue
        if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
            res_args+=(-S "$dir/res")
        elif [ ! -s "$dir/R.txt" ]; then
            continue
        fi
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        packages=$packages:$pkg
    done
}
unpack "$target/aars/main" "$target/classes"
unpack "$target/aars/test" "$target/test-classes"

aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" \
    "${res_args[@]}" -I "$framework" -J "$work/gen" --extra-packages "$packages" -F "$target/resources.ap_"

# Only changed R files are copied, so that an unchanged build compiles nothing again.
(cd "$work/gen" && find . -name R.java) | while read -r r; do
    if ! cmp -s "$work/gen/$r" "$target/generated-sources/r/$r"; then
        mkdir -p "$(dirname "$target/generated-sources/r/$r")"
        cp "$work/gen/$r" "$target/generated-sources/r/$r"
    fi
done
