#!/usr/bin/env bash
# Run by Maven in generate-sources (pom.xml): puts the classes of the AARs that Maven copied into
# target/aars on the class paths, and lets Debian's aapt build the resource table (for Robolectric)
# and the R classes of the libraries. The app's own R.java is hand-written in src/main/java, with
# its ids pinned by res/values/public.xml, so aapt's copy of it is dropped.
set -euo pipefail
target=$1
base=$(cd "$target/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
work=$target/aar-unpacked
gen=$target/generated-sources/r

unpack_classes() { # aar, destination folder
    local aar=$1 dest=$2 tmp
    tmp=$(mktemp -d)
    unzip -q -o "$aar" 'classes.jar' 'libs/*.jar' -d "$tmp" 2>/dev/null || true
    for jar in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
        # META-INF stays: Kotlin finds top-level functions through its *.kotlin_module files.
        if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$dest"; fi
    done
    rm -rf "$tmp"
}

mkdir -p "$target/classes" "$target/test-classes" "$work" "$gen"
if [ ! -f "$work/.unpacked" ]; then
    for aar in "$target"/aars/main/*.aar; do
        unpack_classes "$aar" "$target/classes"
    done
    for aar in "$target"/aars/test/*.aar; do
        [ -f "$target/aars/main/$(basename "$aar")" ] || unpack_classes "$aar" "$target/test-classes"
    done
    touch "$work/.unpacked"
fi

# Each library's res, with the two forms that this aapt cannot read rewritten: the short <id/>
# form, and android:lStar, an attribute newer than aapt's framework.
resdirs=()
packages=()
for aar in "$target"/aars/main/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$work/$name
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -q -o "$aar" 'res/*' 'R.txt' 'AndroidManifest.xml' -d "$dir" 2>/dev/null || true
        if [ -d "$dir/res" ]; then
            find "$dir/res" -name '*.xml' -exec sed -i -E \
                -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
                -e '/android:lStar/d' {} +
        fi
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        [ -d "$dir/res" ] && resdirs+=(-S "$dir/res")
    fi
done

rm -rf "$gen" && mkdir -p "$gen"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f --auto-add-overlay --no-version-vectors -m \
    -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" "${resdirs[@]}" \
    -I "$framework" \
    -F "$target/resources.ap_" \
    -J "$gen" \
    --extra-packages "$extra"
rm -f "$gen/com/pelvera/mobile/R.java"
