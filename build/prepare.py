#!/usr/bin/env python3
"""Android side of the Maven build (run by exec-maven-plugin in generate-sources).

1. Copies src/main/java to <target>/app-src, leaving out the pom's exclude list.
2. Unzips each AAR that copy-dependencies put in <target>/aars: its classes.jar and libs/*.jar
   into <target>/classes, its res/ into <target>/aar-res (rewritten for aapt v1).
3. Runs Debian's aapt over the app's res, the library res and the assets: R.java into
   <target>/generated-sources/r, the resource apk into <target>/resources.ap_.
4. Writes a small R per library package that extends the app's R, and the
   test_config.properties that Robolectric reads.
Usage: prepare.py <basedir> <target> <exclude list, one path per line>
"""
import os, re, shutil, subprocess, sys, zipfile, glob, fnmatch

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
PACKAGE = "com.vallano.moment"
R_TYPES = ["anim", "animator", "array", "attr", "bool", "color", "dimen", "drawable", "font", "fraction",
           "id", "integer", "interpolator", "layout", "menu", "mipmap", "plurals", "raw", "string",
           "style", "styleable", "transition", "xml"]


def fail(msg):
    print("prepare.py: " + msg, file=sys.stderr)
    sys.exit(1)


def copy_sources(base, target, excludes):
    src = os.path.join(base, "src/main/java")
    out = os.path.join(target, "app-src")
    shutil.rmtree(out, ignore_errors=True)
    for root, _, files in os.walk(src):
        for f in files:
            rel = os.path.relpath(os.path.join(root, f), src)
            if any(fnmatch.fnmatch(rel, e) for e in excludes):
                continue
            dst = os.path.join(out, rel)
            os.makedirs(os.path.dirname(dst), exist_ok=True)
            shutil.copy2(os.path.join(root, f), dst)


def fix_library_res(res):
    """aapt v1 rejects a few forms that today's library resources use."""
    ids = set()
    for path in glob.glob(os.path.join(res, "*", "*.xml")):
        with open(path, encoding="utf-8") as fh:
            text = fh.read()
        ids.update(re.findall(r'@\+id/([A-Za-z0-9_.]+)', text))
        new = text
        if os.path.basename(os.path.dirname(path)).startswith("values"):
            new = re.sub(r'<id\s+name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', new)
            new = re.sub(r'<id\s+name="([^"]+)"\s*>\s*</id>', r'<item type="id" name="\1"/>', new)
            new = re.sub(r'<attr\b[^>]*name="android:[^"]+"[^>]*>',
                         lambda m: re.sub(r'\s+format="[^"]*"', '', m.group(0)), new)
        if new != text:
            with open(path, "w", encoding="utf-8") as fh:
                fh.write(new)
    for path in glob.glob(os.path.join(res, "values*", "*.xml")):
        with open(path, encoding="utf-8") as fh:
            text = fh.read()
        ids -= set(re.findall(r'<item\s+type="id"\s+name="([^"]+)"', text))
        ids -= set(re.findall(r'<item\s+name="([^"]+)"\s+type="id"', text))
    if ids:
        os.makedirs(os.path.join(res, "values"), exist_ok=True)
        with open(os.path.join(res, "values", "zz_layout_ids.xml"), "w", encoding="utf-8") as fh:
            fh.write("<resources>\n" + "".join('  <item type="id" name="%s"/>\n' % i for i in sorted(ids))
                     + "</resources>\n")


def unpack_aars(target):
    classes = os.path.join(target, "classes")
    aar_res = os.path.join(target, "aar-res")
    aars = sorted(glob.glob(os.path.join(target, "aars", "*.aar")))
    stamp = os.path.join(target, "aars.stamp")
    key = "\n".join(os.path.basename(a) for a in aars)
    fresh = not (os.path.exists(stamp) and open(stamp).read() == key and os.path.isdir(aar_res)
                 and os.path.isdir(os.path.join(classes, "androidx")))
    libs = []
    if fresh:
        shutil.rmtree(aar_res, ignore_errors=True)
    os.makedirs(classes, exist_ok=True)
    for aar in aars:
        name = os.path.basename(aar)[:-4]
        with zipfile.ZipFile(aar) as z:
            manifest = z.read("AndroidManifest.xml").decode("utf-8")
            pkg = re.search(r'package="([^"]+)"', manifest).group(1)
            names = z.namelist()
            has_res = any(n.startswith("res/") and not n.endswith("/") for n in names)
            rtxt = z.read("R.txt").decode("utf-8") if "R.txt" in names else ""
            libs.append((name, pkg, has_res or rtxt.strip() != ""))
            if not fresh:
                continue
            for n in names:
                if n == "classes.jar" or (n.startswith("libs/") and n.endswith(".jar")):
                    tmp = os.path.join(target, "aar-tmp.jar")
                    with open(tmp, "wb") as fh:
                        fh.write(z.read(n))
                    with zipfile.ZipFile(tmp) as jar:
                        jar.extractall(classes)
                    os.remove(tmp)
                elif n.startswith("res/") and not n.endswith("/"):
                    z.extract(n, os.path.join(aar_res, name))
        if fresh and has_res:
            fix_library_res(os.path.join(aar_res, name, "res"))
    for junk in ["module-info.class", "META-INF/MANIFEST.MF"]:
        p = os.path.join(classes, junk)
        if os.path.exists(p):
            os.remove(p)
    shutil.rmtree(os.path.join(classes, "META-INF", "versions"), ignore_errors=True)
    with open(stamp, "w") as fh:
        fh.write(key)
    return libs


def app_ids_overlay(base, target):
    ids = set()
    for path in glob.glob(os.path.join(base, "src/main/res", "*", "*.xml")):
        with open(path, encoding="utf-8") as fh:
            ids.update(re.findall(r'@\+id/([A-Za-z0-9_.]+)', fh.read()))
    out = os.path.join(target, "app-ids-res", "values")
    os.makedirs(out, exist_ok=True)
    with open(os.path.join(out, "ids.xml"), "w", encoding="utf-8") as fh:
        fh.write("<resources>\n" + "".join('  <item type="id" name="%s"/>\n' % i for i in sorted(ids))
                 + "</resources>\n")
    return os.path.dirname(out)


def run_aapt(base, target, libs):
    if not shutil.which("aapt") or not os.path.exists(FRAMEWORK):
        fail("needs Debian's aapt and android-framework-res: "
             "apt-get install -y aapt android-framework-res")
    rdir = os.path.join(target, "generated-sources", "r")
    shutil.rmtree(rdir, ignore_errors=True)
    os.makedirs(rdir)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-crunch",
           "-M", os.path.join(base, "src/main/AndroidManifest.xml"),
           "-S", os.path.join(base, "src/main/res"), "-S", app_ids_overlay(base, target)]
    for name, _, _ in libs:
        res = os.path.join(target, "aar-res", name, "res")
        if os.path.isdir(res):
            cmd += ["-S", res]
    assets = os.path.join(base, "src/main/assets")
    if os.path.isdir(assets):
        cmd += ["-A", assets]
    cmd += ["-I", FRAMEWORK, "-J", rdir, "-F", os.path.join(target, "resources.ap_")]
    res = subprocess.run(cmd, capture_output=True, text=True)
    if res.returncode != 0:
        sys.stderr.write(res.stdout + res.stderr)
        fail("aapt failed")
    rjava = os.path.join(rdir, *PACKAGE.split("."), "R.java")
    with open(rjava, encoding="utf-8") as fh:
        text = fh.read()
    with open(rjava, "w", encoding="utf-8") as fh:
        fh.write(text.replace("public static final class", "public static class"))
    present = set(re.findall(r"public static (?:final )?class (\w+)", text))
    for _, pkg, has in libs:
        if not has or pkg == PACKAGE:
            continue
        out = os.path.join(rdir, *pkg.split("."), "R.java")
        os.makedirs(os.path.dirname(out), exist_ok=True)
        body = "".join("    public static final class %s extends %s.R.%s {}\n" % (t, PACKAGE, t)
                       for t in R_TYPES if t in present)
        with open(out, "w", encoding="utf-8") as fh:
            fh.write("package %s;\n\npublic final class R {\n%s}\n" % (pkg, body))


def test_config(base, target):
    out = os.path.join(target, "test-classes", "com", "android", "tools")
    os.makedirs(out, exist_ok=True)
    with open(os.path.join(out, "test_config.properties"), "w") as fh:
        fh.write("android_merged_manifest=%s\n" % os.path.join(base, "src/main/AndroidManifest.xml"))
        fh.write("android_resource_apk=%s\n" % os.path.join(target, "resources.ap_"))
        fh.write("android_custom_package=%s\n" % PACKAGE)


def main():
    base, target = os.path.abspath(sys.argv[1]), os.path.abspath(sys.argv[2])
    excludes = [l.strip() for l in (sys.argv[3] if len(sys.argv) > 3 else "").splitlines() if l.strip()]
    copy_sources(base, target, excludes)
    libs = unpack_aars(target)
    run_aapt(base, target, libs)
    test_config(base, target)


if __name__ == "__main__":
    main()
