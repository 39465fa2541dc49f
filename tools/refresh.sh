#!/usr/bin/env bash
# After any change or merge: regenerate R, the two AppResources classes, and the pom's <excludes>
# (the largest set of src/main/java files that compiles together with stubs/java). Then run `mvn -B test`.
set -uo pipefail
cd "$(git rev-parse --show-toplevel)"
python3 tools/dedupe-values.py
mvn -B -q generate-sources > /tmp/refresh-gen.$$.log 2>&1 || { cat /tmp/refresh-gen.$$.log; echo "aapt/generate-sources FAILED"; exit 1; }
python3 tools/gen-appresources.py
tools/errors.sh > /dev/null 2>&1 || true
tools/fixpoint.sh | tail -4
tools/set-excludes.sh
