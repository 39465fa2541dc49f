#!/usr/bin/env bash
# ../shared/count-errors.sh, then the same whole-tree compile again with lombok's annotation processor (the pom
# runs it; count-errors does not), so target/error-count/javac.txt and errors-per-file.txt hold only real errors.
set -uo pipefail
cd "$(git rev-parse --show-toplevel)"
bash ../shared/count-errors.sh > /dev/null 2>&1
OUT=target/error-count; CP=$(cat $OUT/classpath.txt)
for j in target/aar/compile/*/classes.jar target/aar/compile/*/libs/*.jar; do [ -f "$j" ] && CP="$CP:$j"; done
LOMBOK="$HOME/.m2/repository/org/projectlombok/lombok/1.18.30/lombok-1.18.30.jar"
rm -rf $OUT/classes; mkdir -p $OUT/classes
javac -J-Xmx4g --release 8 -encoding UTF-8 -nowarn -Xmaxerrs 100000 -XDshould-stop.ifError=FLOW -processorpath "$LOMBOK" \
      -sourcepath target/generated-sources/r -d $OUT/classes -cp "$CP:$LOMBOK" @$OUT/sources.txt > $OUT/javac.txt 2>&1
grep -E '\.java:[0-9]+: error:' $OUT/javac.txt | sed -E 's#^(.*\.java):[0-9]+: error:.*#\1#' | sort | uniq -c | sort -rn > $OUT/errors-per-file.txt
echo "total: $(grep -cE '\.java:[0-9]+: error:' $OUT/javac.txt) errors in $(wc -l < $OUT/errors-per-file.txt) files ($OUT/errors-per-file.txt, $OUT/javac.txt)"
