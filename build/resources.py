#!/usr/bin/env python3
"""Build step run by pom.xml in generate-resources (Maven cannot use AARs by itself).

Unpacks the AARs that the dependency plugin copied to target/aars/{main,test}: their classes.jar go
into target/classes (main) or target/test-aar-classes (test-only). Compiles src/main/res with every
AAR's res/ (rewritten where Debian's aapt 1 cannot read them) into target/app.ap_, the resource package
Robolectric loads, checks that aapt gave each resource of the committed R.java the id R.java names,
writes the libraries' R classes from aapt's symbols and the Robolectric test config.
"""
import os, re, shutil, subprocess, sys, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
T = os.path.join(ROOT, "target")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
APP_R = os.path.join(ROOT, "src/main/java/com/jalrevel/rtmpcamera/R.java")


def unpack_aars(kind, classes_dir, skip=()):
    libs = []
    src = os.path.join(T, "aars", kind)
    for name in sorted(os.listdir(src)) if os.path.isdir(src) else []:
        if not name.endswith(".aar") or name in skip:
            continue
        out = os.path.join(T, "aar", name[:-4])
        shutil.rmtree(out, ignore_errors=True)
        with zipfile.ZipFile(os.path.join(src, name)) as z:
            z.extractall(out)
        jar = os.path.join(out, "classes.jar")
        if os.path.exists(jar):
            with zipfile.ZipFile(jar) as z:
                z.extractall(classes_dir)
        libs.append(out)
    return libs


def rewrite_res(lib):
    """Copies a library's res/ with the three rewrites aapt 1 needs (see shared/android-deps.txt)."""
    res = os.path.join(lib, "res")
    if not os.path.isdir(res) or not os.listdir(res):
        return None
    out = os.path.join(lib, "res-aapt")
    shutil.rmtree(out, ignore_errors=True)
    for d, _, files in os.walk(res):
        rel = os.path.relpath(d, res)
        os.makedirs(os.path.join(out, rel), exist_ok=True)
        for f in files:
            s, o = os.path.join(d, f), os.path.join(out, rel, f)
            if not f.endswith(".xml"):
                shutil.copyfile(s, o)
                continue
            text = open(s, encoding="utf-8").read()
            text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
            text = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"', r'<attr name="\1"', text)
            text = re.sub(r'<attr name="(android:[^"]+)" format="[^"]*"', r'<attr name="\1"', text)
            if rel.startswith("layout"):
                text = text.replace('"@id/', '"@+id/')
            open(o, "w", encoding="utf-8").write(text)
    return out


def read_symbols(path):
    """R.txt lines: '<java type> <res type> <name> <value>' -> {(type, name): (java type, value)}."""
    symbols = {}
    for line in open(path, encoding="utf-8"):
        parts = line.rstrip("\n").split(" ", 3)
        if len(parts) == 4:
            symbols[(parts[1], parts[2])] = (parts[0], parts[3])
    return symbols


def check_app_ids(symbols):
    bad, rtype = [], None
    for line in open(APP_R, encoding="utf-8"):
        m = re.match(r"\s*public static final class (\w+)", line)
        if m:
            rtype = m.group(1)
        m = re.match(r"\s*public static int (\w+) = (\d+);", line)
        if m:
            got = symbols.get((rtype, m.group(1)))
            if got is None or int(got[1], 16) != int(m.group(2)):
                bad.append(f"{rtype}/{m.group(1)}: R.java {int(m.group(2)):#x}, aapt {got and got[1]}")
    if bad:
        sys.exit("resources: ids disagree with R.java (pin them in res/values/public.xml):\n  " + "\n  ".join(bad))


def write_library_r(libs, symbols, out_dir):
    packages = {}
    for lib in libs:
        rtxt, manifest = os.path.join(lib, "R.txt"), os.path.join(lib, "AndroidManifest.xml")
        if not os.path.exists(rtxt) or not os.path.exists(manifest):
            continue
        package = re.search(r'package="([^"]+)"', open(manifest, encoding="utf-8").read()).group(1)
        packages.setdefault(package, {}).update(read_symbols(rtxt))
    shutil.rmtree(out_dir, ignore_errors=True)
    for package, own in packages.items():
        if package.startswith("com.jalrevel.") or package.startswith("com.pedro."):
            continue
        by_type = {}
        for (rtype, name), (jtype, value) in sorted(own.items()):
            jtype, value = symbols.get((rtype, name), (jtype, value))
            by_type.setdefault(rtype, []).append(f"    public static {jtype} {name} = {value};")
        body = "".join(f"  public static final class {t} {{\n" + "\n".join(f) + "\n  }\n" for t, f in by_type.items())
        path = os.path.join(out_dir, *package.split("."), "R.java")
        os.makedirs(os.path.dirname(path), exist_ok=True)
        open(path, "w", encoding="utf-8").write(f"package {package};\n\npublic final class R {{\n{body}}}\n")


def main():
    main_libs = unpack_aars("main", os.path.join(T, "classes"))
    unpack_aars("test", os.path.join(T, "test-aar-classes"), os.listdir(os.path.join(T, "aars", "main")))
    res_dirs = [r for r in (rewrite_res(l) for l in main_libs) if r]
    sym_dir = os.path.join(T, "aapt")
    os.makedirs(sym_dir, exist_ok=True)
    cmd = ["aapt", "package", "-f", "--auto-add-overlay", "--no-version-vectors",
           "-M", os.path.join(ROOT, "src/main/AndroidManifest.xml"), "-I", FRAMEWORK,
           "-S", os.path.join(ROOT, "src/main/res")]
    for r in res_dirs:
        cmd += ["-S", r]
    assets = os.path.join(ROOT, "src/main/assets")
    if os.path.isdir(assets):
        cmd += ["-A", assets]
    cmd += ["-F", os.path.join(T, "app.ap_"), "-J", sym_dir, "--output-text-symbols", sym_dir]
    subprocess.run(cmd, check=True)
    symbols = read_symbols(os.path.join(sym_dir, "R.txt"))
    check_app_ids(symbols)
    write_library_r(main_libs, symbols, os.path.join(T, "generated-sources", "r"))
    config = os.path.join(T, "test-config", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write(f"android_merged_manifest={ROOT}/src/main/AndroidManifest.xml\n"
                f"android_resource_apk={T}/app.ap_\n"
                "android_custom_package=com.jalrevel.rtmpcamera\n")


if __name__ == "__main__":
    main()
