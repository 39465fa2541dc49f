#!/usr/bin/env python3
"""Writes melnevex/lib/AppResources.java and com/ixvavel/gapp/AppResources.java from the code's uses:
each nested class holds `public static final int name = R.<type>.name;` for every name the code uses that
exists in the generated R (run `mvn -q generate-sources` first so target/generated-sources/r is current)."""
import os, re, subprocess
top = subprocess.check_output(['git', 'rev-parse', '--show-toplevel']).decode().strip()
os.chdir(top)
TYPE = {'Anim': 'anim', 'AnimIds': 'anim', 'ArrayIds': 'array', 'ColorIds': 'color', 'DimenIds': 'dimen',
        'DrawableIds': 'drawable', 'ImageIds': 'anim', 'Id': 'id', 'IdRes': 'id', 'IntegerIds': 'integer',
        'Layout': 'layout', 'Layout2': 'layout', 'LayoutIds': 'layout', 'LayoutRes': 'layout', 'MenuIds': 'menu',
        'ResourceIds': 'bool', 'StringIds': 'string', 'Styles': 'style', 'Xml': 'xml', 'raw': 'raw'}
PKGS = {'melnevex.lib': 'src/main/java/melnevex/lib/AppResources.java',
        'com.ixvavel.gapp': 'src/main/java/com/ixvavel/gapp/AppResources.java'}
# names in R
rnames = {}
rfile = 'target/generated-sources/r/com/melnevex/buffet/R.java'
cur = None
for line in open(rfile):
    m = re.match(r'\s*public static final class (\w+)', line)
    if m: cur = m.group(1); rnames.setdefault(cur, set()); continue
    m = re.match(r'\s*public static final int(\[\])? (\w+)\s*=', line)
    if m and cur and not m.group(1): rnames[cur].add(m.group(2))
used = {p: {} for p in PKGS}
for root, _, files in os.walk('src'):
    for f in files:
        if not f.endswith('.java'): continue
        src = open(os.path.join(root, f), encoding='utf-8', errors='replace').read()
        m = re.search(r'^package ([\w.]+);', src, re.M)
        own = m.group(1) if m else ''
        for p in PKGS:
            imported = re.search(r'import %s\.AppResources;' % re.escape(p), src) or own == p
            star = {n for n in re.findall(r'import %s\.AppResources\.(\w+);' % re.escape(p), src)}
            if imported:
                for k, n in re.findall(r'(?<![\w.])AppResources\.(\w+)\.(\w+)', src):
                    used[p].setdefault(k, set()).add(n)
            for k in star:
                for n in re.findall(r'(?<![\w.])%s\.(\w+)' % k, src):
                    used[p].setdefault(k, set()).add(n)
            for k, n in re.findall(r'(?<![\w])%s\.AppResources\.(\w+)\.(\w+)' % re.escape(p), src):
                used[p].setdefault(k, set()).add(n)
for p, path in PKGS.items():
    out = ['package %s;' % p, '', 'import com.melnevex.buffet.R;', '',
           '/** Resource ids under the names the code uses: each field is the R field of the same name and type. */',
           'public final class AppResources {', '    private AppResources() {}']
    for k in sorted(used[p]):
        t = TYPE.get(k)
        if not t: continue
        # file-based resources can't have capitals (aapt): a camel-case name points at its snake_case file
        snake = lambda n: re.sub(r'(?<=[a-z0-9])([A-Z])', r'_\1', n).lower()
        names = sorted(n for n in used[p][k] if n in rnames.get(t, ()) or snake(n) in rnames.get(t, ()))
        out.append('')
        out.append('    public static final class %s {' % k)
        for n in names:
            out.append('        public static final int %s = R.%s.%s;' % (n, t, n if n in rnames[t] else snake(n)))
        out.append('    }')
    out.append('}')
    open(path, 'w').write('\n'.join(out) + '\n')
    print(path, sum(1 for l in out if '= R.' in l), 'fields')
