#!/usr/bin/env bash
# Prepares what Maven cannot do for an Android app, then runs Maven:
#  1. resolves every AAR (transitively) and merges their classes.jar into target/aar/aar-classes.jar,
#     which the pom's "aar-classes" profile puts on all class paths (system scope);
#  2. compiles res/ + AndroidManifest.xml (and every AAR's res/) with Debian's aapt into
#     target/generated-sources/r (R.java of the app and of each AAR package) and target/resources.ap_.
#  3. links every file of src/main/java that excluded-sources.txt does not list into target/src-farm/main,
#     the source root that kotlinc and javac compile.
# Usage: ./build.sh [maven args...]   (default: test)
set -euo pipefail
cd "$(dirname "$0")"
M2=${M2_REPO:-$HOME/.m2/repository}
mvn() { command mvn -B ${M2_REPO:+-Dmaven.repo.local=$M2_REPO} "$@"; }
command -v aapt >/dev/null || { apt-get update -qq && apt-get install -y -qq aapt >/dev/null; }
A=target/aar
# steps 1 and 2 run again only when pom.xml or this script changed since the last run
if [ ! -f $A/aar-classes.jar ] || [ pom.xml -nt $A/aar-classes.jar ] || [ build.sh -nt $A/aar-classes.jar ]; then
rm -rf $A; mkdir -p $A/files $A/x $A/classes

# 1. resolve AARs. Gradle-made POMs often name an AAR without <type>aar</type>, so Maven asks for a .jar
#    that is not served: put that AAR's classes.jar in the local repository as that .jar and retry.
for try in $(seq 1 15); do
  if mvn -q -B dependency:copy-dependencies -DincludeTypes=aar -DoutputDirectory=$A/files >$A/resolve.log 2>&1; then break; fi
  missing=$(grep -o 'could not be resolved: [^:]*\(:[^:, ]*\)*' $A/resolve.log | head -1 | sed 's/could not be resolved: //' ; \
            grep -oE '[A-Za-z0-9_.-]+:[A-Za-z0-9_.-]+:jar:[A-Za-z0-9_.-]+' $A/resolve.log | sort -u)
  [ -n "$missing" ] || { cat $A/resolve.log; exit 1; }
  fixed=0
  for gatv in $(echo "$missing" | grep -E '^[^:]+:[^:]+:jar:[^:]+$' | sort -u); do
    IFS=: read -r g a t v <<<"$gatv"; d="$M2/${g//.//}/$a/$v"
    [ -f "$d/$a-$v.jar" ] && continue
    mvn -q -B dependency:copy -Dartifact=$g:$a:$v:aar -DoutputDirectory=$A/fix >/dev/null 2>&1 || continue
    mkdir -p "$d"; rm -f "$d/$a-$v.jar.lastUpdated"
    if unzip -l "$A/fix/$a-$v.aar" classes.jar >/dev/null 2>&1; then unzip -p "$A/fix/$a-$v.aar" classes.jar >"$d/$a-$v.jar"
    else (cd $A && rm -rf empty && mkdir empty && jar cf "$OLDPWD/$d/$a-$v.jar" -C empty .); fi
    echo "stand-in jar for AAR $g:$a:$v"; fixed=1
  done
  [ $fixed = 1 ] || { cat $A/resolve.log; exit 1; }
done

# Rive's POM imports a compose BOM that is not served, so Maven cannot read it as a dependency: copy its AAR alone
mvn -q -B dependency:copy -Dartifact=app.rive:rive-android:11.10.0:aar -DoutputDirectory=$A/files

# 2. unpack each AAR: classes.jar (+ libs/*.jar) merged into one jar; res/ and package for aapt
res_args=(); pkgs=()
for f in $A/files/*.aar; do
  n=$(basename "$f" .aar); x=$A/x/$n; mkdir -p $x; unzip -q -o "$f" -d $x
  for j in $x/classes.jar $x/libs/*.jar; do [ -f "$j" ] && { unzip -q -n "$j" -d $A/classes || true; }; done
  if [ -d $x/res ] && [ -n "$(ls -A $x/res)" ]; then
    # aapt (v1) does not know aapt2's <id name="x"/> shorthand
    find $x/res -path '*/values*' -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e 's#</id>#</item>#g' {} +
    res_args+=(-S $x/res)
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $x/AndroidManifest.xml | head -1)")
  fi
done
# the Mapbox indoor-selector plugin's R (its resources are the app's: see stubs/sdk)
pkgs+=(com.mapbox.maps.plugin.indoorselector)
printf '%s\n' "${res_args[@]}" >$A/res-args.txt; printf '%s\n' "${pkgs[@]}" | sort -u >$A/packages.txt
rm -f $A/classes/META-INF/MANIFEST.MF; (cd $A/classes && jar cf ../aar-classes.jar.tmp . && mv ../aar-classes.jar.tmp ../aar-classes.jar)
fi
mapfile -t res_args <$A/res-args.txt

# 3. framework resources to link against: Debian's framework-res.apk is API 29 and lacks attrs that
#    AAR resources use (android:lStar, API 31); aapt v1 cannot read android-all 15's table; android-all 14's works.
FW=target/fw/framework-res-34.apk
if [ ! -f $FW ]; then
  mvn -q -B dependency:copy -Dartifact=org.robolectric:android-all:14-robolectric-10818077 -DoutputDirectory=target/fw
  (cd target/fw && unzip -q -o android-all-14-robolectric-10818077.jar AndroidManifest.xml resources.arsc \
     && zip -q -0 framework-res-34.apk AndroidManifest.xml resources.arsc && rm -f android-all-*.jar)
fi

# 4. resources: R.java for the app and every AAR package (same ids), and the resource apk for Robolectric
rm -rf target/generated-sources/r; mkdir -p target/generated-sources/r
extra=$(paste -sd: - <$A/packages.txt)
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A src/main/assets \
  -I $FW -J target/generated-sources/r ${extra:+--extra-packages $extra} \
  -F target/resources.ap_

# 5. the sources in the build: src/main/java less the files excluded-sources.txt lists
F=target/src-farm/main; rm -rf $F target/classes target/test-classes; mkdir -p $F
sed -e '/^#/d' -e 's/[[:space:]]#.*//' -e 's/[[:space:]]*$//' -e '/^$/d' excluded-sources.txt | sort -u >target/excluded.txt
(cd src/main/java && find . -type f \( -name '*.kt' -o -name '*.java' \) | sed 's#^\./##' | sort) \
  | comm -23 - <(sed 's#^src/main/java/##' target/excluded.txt) | while read -r f; do
  mkdir -p "$F/$(dirname "$f")"; ln -s "$PWD/src/main/java/$f" "$F/$f"; done

mvn "${@:-test}"
