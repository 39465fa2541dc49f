#!/usr/bin/env python3
"""closure-errors.py FILE...: the source files that FILE... depend on (imports, same-package and wildcard-imported
names, transitively), and the whole-tree javac errors (target/error-count/javac.txt) in that closure, per file.
These errors are what keeps FILE... out of the build."""
import os, re, sys, collections
files = {}
for root, _, fs in os.walk('src/main/java'):
    for f in fs:
        if f.endswith('.java'): files[os.path.join(root, f)] = None
bypkg = collections.defaultdict(dict); byfq = {}
for p in files:
    fq = p[len('src/main/java/'):-5].replace('/', '.'); pkg, _, name = fq.rpartition('.')
    bypkg[pkg][name] = p; byfq[fq] = p
def deps(p):
    src = open(p, encoding='utf-8', errors='replace').read()
    words = set(re.findall(r'\b[A-Z]\w*', src))
    pkg = re.search(r'^package ([\w.]+);', src, re.M); pkg = pkg.group(1) if pkg else ''
    out = set()
    for imp in re.findall(r'^import\s+(?:static\s+)?([\w.]+)\s*;', src, re.M):
        parts = imp.split('.')
        for i in range(len(parts), 1, -1):
            if '.'.join(parts[:i]) in byfq: out.add(byfq['.'.join(parts[:i])]); break
    for w in re.findall(r'^import\s+([\w.]+)\.\*\s*;', src, re.M) + [pkg]:
        for n, q in bypkg.get(w, {}).items():
            if n in words: out.add(q)
    return out
seen = set(); todo = list(sys.argv[1:])
while todo:
    p = todo.pop()
    if p in seen or p not in files: continue
    seen.add(p); todo.extend(deps(p) - seen)
errs = collections.defaultdict(list)
log = open('target/error-count/javac.txt').read().split('\n')
for i, l in enumerate(log):
    m = re.match(r'(src/main/java/\S+\.java):(\d+): error: (.*)', l)
    if m and m.group(1) in seen:
        sym = next((log[j].strip() for j in range(i+1, min(i+5, len(log))) if 'symbol' in log[j]), '')
        errs[m.group(1)].append('%s: %s %s' % (m.group(2), m.group(3), sym))
print('closure: %d files, %d with errors, %d errors' % (len(seen), len(errs), sum(map(len, errs.values()))))
for p in sorted(errs, key=lambda p: -len(errs[p])):
    print('== %s (%d)' % (p, len(errs[p])))
    for e in errs[p]: print('   ', e)
