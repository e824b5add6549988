#!/usr/bin/env bash
# Called by Maven in generate-sources: puts the aars' classes on the classpath and runs Debian's aapt,
# which makes R for the app and the aars and the resource apk (target/resources.ap_) that Robolectric loads.
set -e
cd "$(dirname "$0")/.."
T=target
rm -rf $T/aars/x
mkdir -p $T/classes $T/test-classes $T/generated-sources/r $T/aars/x
pkgs=()
res=()
for aar in $T/aars/main/*.aar $T/aars/test/*.aar; do
	d=$T/aars/x/$(basename "$aar" .aar)
	out=$T/classes
	case "$aar" in $T/aars/test/*) out=$T/test-classes ;; esac
	unzip -qo "$aar" -d "$d"
	for j in "$d"/classes.jar "$d"/libs/*.jar; do
		[ -f "$j" ] && unzip -qo "$j" -d $out
	done
	if [ $out = $T/classes ] && [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
		res+=(-S "$d/res")
		pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
	fi
done
rm -f $T/classes/META-INF/MANIFEST.MF
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S stubs/res "${res[@]}" \
	-A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
	-J $T/generated-sources/r --extra-packages "$extra" -F $T/resources.ap_
