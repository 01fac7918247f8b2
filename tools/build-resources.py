#!/usr/bin/env python3
"""Builds the app's resources with Debian's aapt, as the Android build would.

Maven copies the libraries' AARs to target/aars. This script unpacks them (their classes into
target/classes, their res to aapt), merges their manifests into the app's, runs aapt over the
app's and the libraries' res, checks that aapt's ids are the ones the checked-in R.java gives, and
tells Robolectric where the manifest and the resources are.
"""
import glob
import os
import re
import subprocess
import sys
import xml.etree.ElementTree as ET
import zipfile

T = os.path.abspath('target')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
ANDROID = '{http://schemas.android.com/apk/res/android}'
R_PACKAGE = 'net.pelrolor.apklauncher'


def run(*args):
    # aapt warns of each entry of the one-attribute android package (harmless): those lines are left out
    result = subprocess.run(args, stderr=subprocess.PIPE, text=True)
    sys.stderr.write(''.join(line for line in result.stderr.splitlines(True) if 'ResourceType W' not in line))
    result.check_returncode()


def unpack_aars():
    """Returns (res folders, packages) of the AARs; puts their classes into target/classes."""
    res, packages, manifests = [], [], []
    for aar in sorted(glob.glob(T + '/aars/*.aar')):
        folder = T + '/aar/' + os.path.basename(aar)[:-4]
        with zipfile.ZipFile(aar) as z:
            z.extractall(folder)
        for jar in [folder + '/classes.jar'] + glob.glob(folder + '/libs/*.jar'):
            if os.path.exists(jar):
                with zipfile.ZipFile(jar) as z:
                    z.extractall(T + '/classes', [n for n in z.namelist() if not n.startswith('META-INF/')])
        manifest = ET.parse(folder + '/AndroidManifest.xml').getroot()
        manifests.append(manifest)
        if glob.glob(folder + '/res/*/*'):
            # aapt 1 knows no <id> tag in values: write it as an item of type id
            for values in glob.glob(folder + '/res/values*/*.xml'):
                text = open(values, encoding='utf-8').read()
                fixed = re.sub(r'<id name=("[^"]*")\s*/>', r'<item type="id" name=\1/>', text)
                if fixed != text:
                    open(values, 'w', encoding='utf-8').write(fixed)
            res.append(folder + '/res')
            packages.append(manifest.get('package'))
    return res, packages, manifests


def merge_manifests(libraries):
    """Adds the libraries' components to the app's manifest; same-named ones are merged."""
    ET.register_namespace('android', ANDROID[1:-1])
    ET.register_namespace('tools', 'http://schemas.android.com/tools')
    app_manifest = ET.parse('src/main/AndroidManifest.xml')
    package = app_manifest.getroot().get('package')
    application = app_manifest.getroot().find('application')
    for library in libraries:
        for element in library.iter():
            for key, value in element.attrib.items():
                value = value.replace('${applicationId}', package)
                if key == ANDROID + 'name' and value.startswith('.'):
                    value = library.get('package') + value
                element.set(key, value)
        components = library.find('application')
        for component in (list(components) if components is not None else []):
            merge_into(application, component)
    # Robolectric binds no service: Firebase Sessions' client would get a null binder and
    # Crashlytics would exit the JVM on the exception. The app uses nothing of Sessions.
    for parent in list(application.iter()):
        for child in list(parent):
            if '.firebase.sessions.' in child.get(ANDROID + 'name', ''):
                parent.remove(child)
    app_manifest.write(T + '/AndroidManifest.xml', encoding='utf-8', xml_declaration=True)


def merge_into(parent, element):
    for existing in parent:
        if existing.tag == element.tag and existing.get(ANDROID + 'name') == element.get(ANDROID + 'name'):
            for child in element:
                merge_into(existing, child)
            return
    parent.append(element)


def lstar_apk():
    """android:lStar (API 31) is missing from Debian's API-29 framework: a one-attribute package."""
    folder = T + '/lstar'
    os.makedirs(folder + '/res/values', exist_ok=True)
    open(folder + '/AndroidManifest.xml', 'w').write('<manifest package="android"/>')
    open(folder + '/res/values/attrs.xml', 'w').write(
        '<resources><attr name="lStar" format="float"/>'
        '<public type="attr" name="lStar" id="0x0101063b"/></resources>')
    run('aapt', 'package', '-f', '-x', '-M', folder + '/AndroidManifest.xml', '-S', folder + '/res',
        '-I', FRAMEWORK, '-F', folder + '.apk')
    return folder + '.apk'


def read_r(path):
    ids = {}
    kind = None
    for line in open(path, encoding='utf-8'):
        m = re.search(r'class (\w+) \{', line)
        if m:
            kind = m.group(1)
        m = re.search(r'static final int (\w+) ?= ?(0x[0-9a-fA-F]+);', line)
        if m and kind not in ('attr', 'styleable'):
            ids[kind + '/' + m.group(1)] = int(m.group(2), 16)
    return ids


def main():
    res, packages, manifests = unpack_aars()
    merge_manifests(manifests)
    generated = T + '/generated-sources/r'
    os.makedirs(generated, exist_ok=True)
    args = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', T + '/AndroidManifest.xml',
            '-S', 'src/main/res']
    for folder in res:
        args += ['-S', folder]
    args += ['-I', FRAMEWORK, '-I', lstar_apk(), '--min-sdk-version', '24', '--target-sdk-version', '34',
             '--custom-package', R_PACKAGE, '--extra-packages', ':'.join(sorted(set(packages))),
             '-J', generated, '-F', T + '/resources.apk']
    run(*args)

    # The checked-in R.java is the app's R: aapt's ids must be the ones it gives
    app_r = generated + '/' + R_PACKAGE.replace('.', '/') + '/R.java'
    given, built = read_r('src/main/java/' + R_PACKAGE.replace('.', '/') + '/R.java'), read_r(app_r)
    os.remove(app_r)
    wrong = ['%s: R.java 0x%08x, aapt 0x%08x' % (name, given[name], built[name])
             for name in sorted(given) if name in built and given[name] != built[name]]
    if wrong:
        sys.exit('Resource ids differ from R.java:\n' + '\n'.join(wrong))

    config = T + '/test-classes/com/android/tools/test_config.properties'
    os.makedirs(os.path.dirname(config), exist_ok=True)
    open(config, 'w').write('android_merged_manifest=%s/AndroidManifest.xml\n'
                            'android_resource_apk=%s/resources.apk\n'
                            'android_custom_package=%s\n' % (T, T, R_PACKAGE))


if __name__ == '__main__':
    main()
