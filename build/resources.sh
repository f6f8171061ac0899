#!/usr/bin/env bash
# Links the app's res with every AAR's res into target/resources.ap_ with Debian's aapt (aapt1), keeping the ids of the
# committed R.java (public.xml pins), puts the AARs' classes on the class path (target/classes) and writes the
# library R classes (target/classes) and Robolectric's test_config.properties. Run by Maven in generate-sources.
set -euo pipefail
shopt -s nullglob
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk
RJAVA=src/main/java/com/belvivan/R.java
tool() { java build/ResTool.java "$@"; }
exec 2> >(grep -v "^ResourceType W" >&2)

# 1. the AARs: unpacked, classes onto the class path
mkdir -p $T/aar $T/classes
for f in $T/aars/*.aar; do
  d=$T/aar/$(basename "$f" .aar)
  [ -d "$d" ] && continue
  unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d $T/classes -x "META-INF/MANIFEST.MF" "module-info.class" 2>/dev/null || true
  done
done

# skip the link when nothing it reads changed
if [ -f $T/resources.ap_ ] && [ -z "$(find src/main/res src/main/assets src/main/AndroidManifest.xml $RJAVA build $T/aars -newer $T/resources.ap_ 2>/dev/null | head -1)" ]; then
  exit 0
fi

# 2. the libraries' res, rewritten where aapt1 can't read what aapt2 accepts
rm -rf $T/libres && mkdir -p $T/libres
packages=()
for d in $T/aar/*/; do
  n=$(basename "$d")
  [ -d "$d/res" ] || continue
  r=$T/libres/$n
  mkdir -p "$r"
  for q in "$d"res/*/; do   # API 30+ qualified dirs left out
    [[ $(basename "$q") =~ -v([0-9]+) ]] && [ "${BASH_REMATCH[1]}" -gt 29 ] && continue
    cp -r "$q" "$r/"
  done
  # macros expanded, then dropped
  macros=$(perl -ne 'print "$1\t$2\n" while /<macro name="([^"]+)">([^<]*)<\/macro>/g' /dev/null "$r"/values*/*.xml)
  find "$r" -name '*.xml' -print0 | MACROS="$macros" xargs -0 -r perl -0pi -e '
    BEGIN { %m = map { split /\t/ } split /\n/, $ENV{MACROS} }
    s/<macro name="[^"]+">[^<]*<\/macro>//g;
    s/\@macro\/([\w.]+)/$m{$1}/g;
    if ($ARGV =~ m{/values[^/]*/}) {
      s/<id name="([^"]+)"\s*\/>/<item type="id" name="$1"\/>/g;
      s/<dimen name="([^"]+)">([^<]*%)<\/dimen>/<item name="$1" type="dimen">$2<\/item>/g;
      s/(<attr name="android:[^"]+")\s+format="[^"]*"/$1/g;
      s/<attr format="[^"]*" (name="android:[^"]+")/<attr $1/g;
      s{(<declare-styleable\b.*?</declare-styleable>)}{ my %s; (my $b = $1) =~ s/(<attr name="([^"]+)"[^>]*?(?:\/>|>.*?<\/attr>))/$s{$2}++ ? "" : $1/gse; $b }gse;
    } else {
      s/"\@id\//"\@+id\//g;
    }'
  if [ -s "$d/R.txt" ]; then packages+=("$(perl -ne 'print $1 if /package="([^"]+)"/' "$d/AndroidManifest.xml")"); fi
done
libs=()
for r in $T/libres/*/; do libs+=(-S "$r"); done

# 3. attr lStar (API 31), which androidx.core's res use, in a tiny "android" package at its real id
mkdir -p $T/lstar/res/values
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > $T/lstar/AndroidManifest.xml
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > $T/lstar/res/values/attrs.xml
aapt package -f -x -M $T/lstar/AndroidManifest.xml -S $T/lstar/res -F $T/lstar.apk

sed 's/\${applicationId}/com.belvivan/g' src/main/AndroidManifest.xml > $T/AndroidManifest.xml
link=(aapt package -f -m --auto-add-overlay -M $T/AndroidManifest.xml -I $FW -I $T/lstar.apk)

# 4. a first link tells which of R.java's resources exist; they get pinned to R.java's ids
rm -rf $T/pass1 && mkdir -p $T/pass1
"${link[@]}" -S src/main/res "${libs[@]}" -J $T/pass1 --output-text-symbols $T/pass1
tool pins $RJAVA $T/pass1/R.txt src/main/res $T/public/values/public.xml

# 5. the real link, then the check of the pins and the exchange of the attr and anim type ids
rm -rf $T/generated-sources/r && mkdir -p $T/generated-sources/r
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
"${link[@]}" -S $T/public -S src/main/res "${libs[@]}" "${assets[@]}" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J $T/generated-sources/r --output-text-symbols $T -F $T/resources.raw.apk
tool verify $RJAVA $T/generated-sources/r/com/belvivan/R.java
rm $T/generated-sources/r/com/belvivan/R.java
tool swapsrc $T/generated-sources/r
tool swapapk $T/resources.raw.apk $T/resources.ap_
# the libraries' R classes, compiled once here rather than with every change of the app's code
find $T/generated-sources/r -name R.java > $T/r-sources.txt
javac -nowarn -encoding UTF-8 -d $T/classes @$T/r-sources.txt

# 6. what Robolectric reads
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/$T/AndroidManifest.xml
android_custom_package=com.belvivan
EOF
