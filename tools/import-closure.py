#!/usr/bin/env python3
"""stdin-less: argv[1]=candidates file, argv[2]=error files. Writes to argv[1] the candidates minus the error files
and minus every file that (transitively) imports a class defined by a removed file."""
import re, sys
cand = [l.strip() for l in open(sys.argv[1]) if l.strip()]
bad = set(l.strip() for l in open(sys.argv[2]) if l.strip())
def fqcn(p):
    return p[len('src/main/java/'):-len('.java')].replace('/', '.') if p.startswith('src/main/java/') else None
imports = {}
for p in cand:
    try: src = open(p, encoding='utf-8', errors='replace').read()
    except OSError: continue
    imports[p] = set(re.findall(r'^import\s+(?:static\s+)?([\w.]+?)(?:\.\w+)?\s*;', src, re.M)) | set(re.findall(r'^import\s+([\w.]+)\s*;', src, re.M))
removed = set(fqcn(p) for p in bad if fqcn(p))
keep = [p for p in cand if p not in bad]
changed = True
while changed:
    changed = False
    nxt = []
    for p in keep:
        if imports.get(p, set()) & removed:
            removed.add(fqcn(p)); changed = True
        else:
            nxt.append(p)
    keep = nxt
open(sys.argv[1], 'w').write(''.join(p + '\n' for p in keep))
