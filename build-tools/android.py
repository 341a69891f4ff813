#!/usr/bin/env python3
"""Android steps of the Maven build (initialize phase), run as: android.py <target dir>.
Unpacks the AARs' jars into target/classes, compiles the app's and the AARs' res with Debian's aapt into
R.java (target/generated-sources/r) and target/resources.ap_, and writes Robolectric's test_config.properties."""
import glob, os, re, subprocess, sys, zipfile

T = os.path.abspath(sys.argv[1])
FW = '/usr/share/android-framework-res/framework-res.apk'
MANIFEST = os.path.abspath('src/main/AndroidManifest.xml')
PKG = re.search(r'package="([^"]+)"', open(MANIFEST).read()).group(1)
aars = sorted(glob.glob(f'{T}/aar/*.aar'))
classes, resdir = f'{T}/classes', f'{T}/aar-res'
fw_attrs = set(re.findall(r' android:attr/(\w+):', subprocess.run(
    ['aapt', 'dump', 'resources', FW], check=True, capture_output=True, text=True).stdout))

def fix_values(xml):
    # aapt v1 rejects <id name="x"/> and attrs newer than framework-res (API 29), e.g. android:lStar
    xml = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', xml)
    xml = re.sub(r'<attr name="android:(\w+)"\s*/>', lambda m: m.group(0) if m.group(1) in fw_attrs else '', xml)
    return re.sub(r'<item name="android:(\w+)"[^>]*>[^<]*</item>',
                  lambda m: m.group(0) if m.group(1) in fw_attrs else '', xml)

stamp, names = f'{T}/aar.stamp', '\n'.join(os.path.basename(a) for a in aars)
if not (os.path.exists(stamp) and open(stamp).read() == names):
    services = {}
    for aar in aars:
        z = zipfile.ZipFile(aar)
        res = f'{resdir}/{os.path.basename(aar)[:-4]}'
        for n in z.namelist():
            if n == 'classes.jar' or (n.startswith('libs/') and n.endswith('.jar')):
                with zipfile.ZipFile(z.open(n)) as j:
                    for e in j.namelist():
                        if e.startswith('META-INF/services/') and not e.endswith('/'):
                            services.setdefault(e, []).append(j.read(e).decode())
                        elif not e.endswith('/'):
                            j.extract(e, classes)
            elif n.startswith('res/') and not n.endswith('/'):
                out = os.path.join(res, n[4:])
                os.makedirs(os.path.dirname(out), exist_ok=True)
                data = z.read(n)
                if n.startswith('res/values'):
                    data = fix_values(data.decode()).encode()
                open(out, 'wb').write(data)
            elif n in ('R.txt', 'AndroidManifest.xml'):
                os.makedirs(res, exist_ok=True)
                open(f'{res}.{n}', 'wb').write(z.read(n))
    for e, parts in services.items():
        os.makedirs(os.path.dirname(f'{classes}/{e}'), exist_ok=True)
        open(f'{classes}/{e}', 'w').write('\n'.join(parts) + '\n')
    open(stamp, 'w').write(names)

# Robolectric reads this manifest and the apk made from it; it adds the ComponentActivity that createComposeRule() starts
# (ui-test-manifest's entry) to the app's manifest.
manifest = f'{T}/merged-manifest/AndroidManifest.xml'
os.makedirs(os.path.dirname(manifest), exist_ok=True)
open(manifest, 'w').write(open(MANIFEST).read().replace('</application>',
    '    <activity android:name="androidx.activity.ComponentActivity" android:exported="true" />\n    </application>'))
extra, cmd = [], ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors', '-M', manifest,
                  '-I', FW, '-J', f'{T}/generated-sources/r', '-F', f'{T}/resources.ap_', '-S', 'src/main/res']
for aar in aars:
    base = f'{resdir}/{os.path.basename(aar)[:-4]}'
    if os.path.isdir(base):
        cmd += ['-S', base]
    if os.path.exists(f'{base}.R.txt') and os.path.getsize(f'{base}.R.txt'):
        p = re.search(r'package="([^"]+)"', open(f'{base}.AndroidManifest.xml').read()).group(1)
        if p not in extra and p != PKG:
            extra.append(p)
os.makedirs(f'{T}/generated-sources/r', exist_ok=True)
subprocess.run(cmd + ['--extra-packages', ':'.join(extra)], check=True)

os.makedirs(f'{T}/test-classes/com/android/tools', exist_ok=True)
open(f'{T}/test-classes/com/android/tools/test_config.properties', 'w').write(
    f'android_merged_manifest={manifest}\nandroid_resource_apk={T}/resources.ap_\nandroid_custom_package={PKG}\n')
