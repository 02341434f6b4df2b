#!/bin/sh
# Makes the R classes of the app, of the common library and of the AARs whose classes read their own R,
# and the resource package that Robolectric loads.
# Arguments: R source folder, folder of unpacked AARs, package file, then the AARs' names without version.
set -e
out=$1; unpacked=$2; package=$3; shift 3
res=""; packages="com.brarilia.common"
for name in "$@"; do
    for aar in "$unpacked/$name"-[0-9]*/; do
        res="$res -S $aar/res"
        packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)"
    done
done
mkdir -p "$out"
aapt package -f -m --auto-add-overlay -J "$out" -M src/main/AndroidManifest.xml -S src/main/res $res \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$packages" -F "$package"
