#!/bin/sh
# Run by Maven in generate-sources, with the build directory as $1.
# Unpacks the AARs that Maven copied to $1/aars, puts their classes in $1/classes (Maven puts no
# AAR on a class path), then lets aapt make R for the app and for each AAR with resources, and the
# resources apk that Robolectric loads.
set -e
cd "$(dirname "$0")"
out=$1
mkdir -p "$out/classes" "$out/generated-sources/r"
res="-S src/main/res"
packages=""
for aar in "$out"/aars/*.aar; do
    dir=${aar%.aar}
    mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar")
    (cd "$out/classes" && jar xf "$dir/classes.jar")
    if [ -n "$(ls "$dir/res" 2>/dev/null)" ]; then
        res="$res -S $dir/res"
        package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
        packages="$packages${packages:+:}$package"
    fi
done
aapt package -f -m -J "$out/generated-sources/r" -M src/main/AndroidManifest.xml $res \
    --auto-add-overlay --extra-packages "$packages" \
    -I /usr/share/android-framework-res/framework-res.apk -F "$out/resources.ap_"
