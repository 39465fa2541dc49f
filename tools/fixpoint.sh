#!/usr/bin/env bash
# Usage: fixpoint.sh [candidates-file]
# Compiles (src/main/java files listed in candidates, default: all) + stubs/java + generated R, drops the files
# with errors, repeats until clean. Prints the surviving list to target/fixpoint/ok.txt and excluded to bad.txt.
# Needs target/error-count/classpath.txt (run ../shared/count-errors.sh once first).
set -uo pipefail
cd "$(git rev-parse --show-toplevel)"
OUT=target/fixpoint; rm -rf $OUT; mkdir -p $OUT/classes
CP=$(cat target/error-count/classpath.txt)
for j in target/aar/compile/*/classes.jar target/aar/compile/*/libs/*.jar; do [ -f "$j" ] && CP="$CP:$j"; done
LOMBOK="$HOME/.m2/repository/org/projectlombok/lombok/1.18.30/lombok-1.18.30.jar"; CP="$CP:$LOMBOK"
if [ -n "${1:-}" ]; then cp "$1" $OUT/cand.txt; else find src/main/java -name '*.java' | sort > $OUT/cand.txt; fi
extra=$( (find target/generated-sources/r -name '*.java'; [ -d stubs/java ] && find stubs/java -name '*.java') | sort)
for i in $(seq 1 40); do
  (cat $OUT/cand.txt; echo "$extra") | grep . > $OUT/src.txt
  rm -rf $OUT/classes; mkdir -p $OUT/classes
  javac -J-Xmx4g --release 8 -encoding UTF-8 -nowarn -Xmaxerrs 100000 -XDshould-stop.ifError=FLOW \
     -processorpath "$LOMBOK" -sourcepath target/generated-sources/r -d $OUT/classes -cp "$CP" @$OUT/src.txt > $OUT/javac.txt 2>&1
  grep -E '\.java:[0-9]+: error:' $OUT/javac.txt | sed -E 's#^(.*\.java):[0-9]+: error:.*#\1#' | sort -u > $OUT/errfiles.txt
  n=$(wc -l < $OUT/errfiles.txt)
  echo "round $i: $(wc -l < $OUT/cand.txt) files, $n with errors"
  [ "$n" = 0 ] && break
  if grep -qv '^src/main/java' $OUT/errfiles.txt; then echo "errors outside src/main/java:"; grep -v '^src/main/java' $OUT/errfiles.txt | head; grep -A3 -E '^(stubs|target)' $OUT/javac.txt | head -40; fi
  python3 tools/import-closure.py $OUT/cand.txt $OUT/errfiles.txt
done
cp $OUT/cand.txt $OUT/ok.txt
find src/main/java -name '*.java' | sort | grep -vxF -f $OUT/ok.txt > $OUT/bad.txt
echo "ok: $(wc -l < $OUT/ok.txt)  excluded: $(wc -l < $OUT/bad.txt)"
