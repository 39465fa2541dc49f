#!/usr/bin/env python3
"""Drops later duplicate definitions (same resource type and name) across src/main/res/values*/ files of one
folder; common.xml wins, then files in name order. Run after merges (refresh.sh does)."""
import os, re, glob, subprocess
os.chdir(subprocess.check_output(['git', 'rev-parse', '--show-toplevel']).decode().strip())
for d in glob.glob('src/main/res/values*'):
    files = sorted(glob.glob(d + '/*.xml'), key=lambda f: (not f.endswith('/common.xml'), f))
    seen = set()
    for f in files:
        t = open(f, encoding='utf-8').read()
        out = []; changed = False
        # one element per line, or a multi-line element up to its closing tag
        pat = re.compile(r'^(\s*)<(string|color|dimen|bool|integer|item|style|string-array|integer-array|array|declare-styleable|plurals|attr|drawable)\b[^>]*\bname="([^"]+)"[^>]*?(/>|>.*?</\2>)[ \t]*\n', re.M | re.S)
        pos = 0
        for m in pat.finditer(t):
            typ = m.group(2); typ = {'item': 'item', 'string-array': 'array', 'integer-array': 'array'}.get(typ, typ)
            if m.group(2) == 'item' and 'type="id"' in m.group(0): typ = 'id'
            key = (typ, m.group(3))
            out.append(t[pos:m.start()])
            if key in seen: changed = True; print('dropped duplicate', key, 'in', f)
            else: seen.add(key); out.append(m.group(0))
            pos = m.end()
        out.append(t[pos:])
        if changed: open(f, 'w', encoding='utf-8').write(''.join(out))
