#!/usr/bin/env python3
"""Maven's generate-sources step (run by exec-maven-plugin).
1. Each AAR in target/aar: its classes.jar and libs/*.jar go into target/classes; its res is patched
   (no <macro>, android:lStar as app attr android_lStar, no -v3x folders) and aapt2-compiled.
2. aapt2 link of all AAR res + the app's res into target/resources.apk, R sources for the app and
   every AAR package, compiled with javac into target/classes (skipped when nothing changed; when
   it runs, maven-compiler's state is dropped so that code inlining the old ids is recompiled).
3. target/test-classes/com/android/tools/test_config.properties for Robolectric."""
import glob, hashlib, io, os, re, shutil, subprocess, sys, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
os.chdir(ROOT)
T, FW = 'target', '/usr/share/android-framework-res/framework-res.apk'
CLS, AX = T + '/classes', T + '/aarx'
MANIFEST, RES, ASSETS = 'src/main/AndroidManifest.xml', 'src/main/res', 'src/main/assets'


def run(*cmd):
    r = subprocess.run(cmd, capture_output=True, text=True)
    if r.returncode:
        sys.exit('FAILED: %s\n%s%s' % (' '.join(cmd)[:300], r.stdout[-4000:], r.stderr[-8000:]))


# 1. AARs
def patch_res(res):
    for d in glob.glob(res + '/*-v3[0-9]*'):
        shutil.rmtree(d)
    xmls = glob.glob(res + '/*/*.xml')
    macros = {}
    for p in xmls:
        s = open(p, encoding='utf-8').read()
        if '<macro' in s:
            macros.update(re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', s))
            open(p, 'w', encoding='utf-8').write(re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', '', s))
    for p in xmls:
        s = open(p, encoding='utf-8').read()
        t = re.sub(r'@macro/(\w+)', lambda m: macros[m.group(1)], s)
        t = t.replace('<attr name="android:lStar"/>', '<attr format="float" name="android_lStar"/>')
        if t != s:
            open(p, 'w', encoding='utf-8').write(t)


def newer(out, src):
    return os.path.exists(out) and os.path.getmtime(out) >= os.path.getmtime(src)


os.makedirs(CLS + '/.aar', exist_ok=True)
flats, pkgs = [], []
for aar in sorted(glob.glob(T + '/aar/*.aar')):
    n = os.path.basename(aar)[:-4]
    d = os.path.join(AX, n)
    if not newer(d + '/.ok', aar):
        shutil.rmtree(d, ignore_errors=True)
        zipfile.ZipFile(aar).extractall(d)
        if os.path.isdir(d + '/res') and os.listdir(d + '/res'):
            patch_res(d + '/res')
            run('aapt2', 'compile', '--dir', d + '/res', '-o', d + '/res.zip')
        open(d + '/.ok', 'w').close()
    if not newer(CLS + '/.aar/' + n, aar):
        for j in [d + '/classes.jar'] + glob.glob(d + '/libs/*.jar'):
            if os.path.exists(j):
                with zipfile.ZipFile(j) as z:
                    for i in z.infolist():
                        if not (i.is_dir() or i.filename in ('META-INF/MANIFEST.MF', 'module-info.class')
                                or i.filename.startswith('META-INF/versions/')):
                            z.extract(i, CLS)
        open(CLS + '/.aar/' + n, 'w').close()
    if os.path.exists(d + '/res.zip'):
        flats.append(d + '/res.zip')
    rtxt = d + '/R.txt'
    if os.path.exists(rtxt) and os.path.getsize(rtxt):
        pkg = re.search(r'package="([^"]+)"', open(d + '/AndroidManifest.xml').read()).group(1)
        if pkg not in pkgs:
            pkgs.append(pkg)

# 2. app resources, link, R classes
if not os.path.exists(MANIFEST):
    sys.exit('[res.py] no %s yet' % MANIFEST)
apk = os.path.abspath(T + '/resources.apk')
inputs = [MANIFEST] + flats + sorted(p for d in (RES, ASSETS) for p in glob.glob(d + '/**', recursive=True) if os.path.isfile(p))
sig = hashlib.sha1(repr([(p, os.path.getmtime(p), os.path.getsize(p)) for p in inputs]).encode()).hexdigest()
sigf = CLS + '/.aar/resources.sig'
if not (os.path.exists(apk) and os.path.exists(sigf) and open(sigf).read() == sig):
    # API 29's framework-res knows fewer foregroundServiceType flags: the linked copy keeps those it knows
    fgs = ('connectedDevice', 'dataSync', 'location', 'mediaPlayback', 'mediaProjection', 'phoneCall')
    m = re.sub(r'android:foregroundServiceType="([^"]*)"', lambda g: 'android:foregroundServiceType="%s"' % '|'.join(
        f for f in g.group(1).split('|') if f in fgs), open(MANIFEST, encoding='utf-8').read())
    open(T + '/AndroidManifest.xml', 'w', encoding='utf-8').write(m.replace('android:foregroundServiceType=""', ''))
    cmd = ['aapt2', 'link', '-I', FW, '--manifest', T + '/AndroidManifest.xml', '--auto-add-overlay', '-o', apk,
           '--java', T + '/r-src', '--extra-packages', ':'.join(pkgs)]
    for f in flats:
        cmd += ['-R', f]
    if os.path.isdir(RES):
        run('aapt2', 'compile', '--dir', RES, '-o', T + '/app-res.zip')
        cmd += ['-R', T + '/app-res.zip']
    if os.path.isdir(ASSETS):
        cmd += ['-A', ASSETS]
    shutil.rmtree(T + '/r-src', ignore_errors=True)
    run(*cmd)
    srcs = glob.glob(T + '/r-src/**/*.java', recursive=True)
    open(T + '/r-src.list', 'w').write('\n'.join(srcs))
    run('javac', '-J-Xmx3g', '--release', '17', '-nowarn', '-implicit:none', '-d', CLS, '@' + T + '/r-src.list')
    open(sigf, 'w').write(sig)
    shutil.rmtree(T + '/maven-status/maven-compiler-plugin', ignore_errors=True)  # R ids are inlined: recompile all
    print('[res.py] linked %s, R for %d packages' % (apk, len(pkgs) + 1))

# 3. Robolectric's test config
os.makedirs(T + '/test-classes/com/android/tools', exist_ok=True)
with open(T + '/test-classes/com/android/tools/test_config.properties', 'w') as f:
    f.write('android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.lanvelio.Intercom\n'
            % (os.path.abspath(MANIFEST), apk))
