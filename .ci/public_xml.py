#!/usr/bin/env python3
"""Writes src/main/res/values/public.xml: pins each resource that src/main/res defines
to the id that com/welrovan/tvpay/R.java gives it (run after adding a resource)."""
import os, re, glob
root = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..")
rjava = open(os.path.join(root, "src/main/java/com/welrovan/tvpay/R.java")).read()
ids = {}
for cls, body in re.findall(r"static final class (\w+) \{(.*?)\n    \}", rjava, re.S):
    for name, val in re.findall(r"int (\w+) = (\d+);", body):
        ids[(cls, name)] = int(val)
res = os.path.join(root, "src/main/res")
found = set()
for path in glob.glob(res + "/*/*"):
    folder, name = path.split("/")[-2:]
    kind = folder.split("-")[0]
    if kind != "values":
        found.add((kind, name.split(".")[0]))
        if kind == "layout":
            found.update(("id", i) for i in re.findall(r'@\+id/(\w+)', open(path).read()))
        continue
    if name == "public.xml":
        continue
    text = open(path).read()
    for tag, n in re.findall(r'<(string|color|dimen|style|bool|integer|string-array|array|attr|declare-styleable)\s+name="([\w.]+)"', text):
        kind = {"string-array": "array", "declare-styleable": None}.get(tag, tag)
        if kind:
            found.add((kind, n.replace(".", "_")))
    for t, n in re.findall(r'<item\s+type="(\w+)"\s+name="(\w+)"', text):
        found.add((t, n))
    for n in re.findall(r'<attr\s+name="(\w+)"\s+format', text):
        found.add(("attr", n))
    for n in re.findall(r'<style\s+name="([\w.]+)"', text):
        found.add(("style", n))
rows = []
for kind, name in sorted(found):
    key = (kind, name.replace(".", "_"))
    if key in ids:
        rows.append('<public type="%s" name="%s" id="0x%08x"/>' % (kind, name, ids[key]))
    else:
        print("not in R.java:", kind, name)
open(os.path.join(res, "values/public.xml"), "w").write("<resources>\n" + "\n".join(rows) + "\n</resources>\n")
