#!/usr/bin/env bash
# Writes target/fixpoint/bad.txt into pom.xml's <excludes> (between the EXCLUDES markers).
set -euo pipefail
cd "$(git rev-parse --show-toplevel)"
python3 - <<'PY'
import re
bad=[l.strip()[len('src/main/java/'):].replace('$','?') for l in open('target/fixpoint/bad.txt') if l.strip()]
t=open('pom.xml').read()
body='\n'.join('            <exclude>%s</exclude>'%b for b in bad)
t=re.sub(r'(<!-- EXCLUDES -->).*?(\n\s*<!-- /EXCLUDES -->)', lambda m: m.group(1)+'\n'+body+m.group(2), t, flags=re.S)
open('pom.xml','w').write(t)
print(len(bad),'excluded')
PY
