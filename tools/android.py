#!/usr/bin/env python3
"""Android build step run by Maven before compiling (there is no Android SDK or Gradle here).

Unpacks the AARs that Maven copied to target/aar, puts their classes into target/classes, makes their
resources readable by Debian's aapt v1, links them with the app's into target/resources.ap_ (the resource
APK Robolectric reads), and writes the libraries' R classes and the app's view binding classes into
target/generated-sources/android. The app's own R.java is the first commit's, not aapt's.
"""
import glob
import os
import re
import shutil
import subprocess
import xml.etree.ElementTree as ET
import zipfile

T = 'target'
GEN = f'{T}/generated-sources/android'
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
ANDROID = 'http://schemas.android.com/apk/res/android'
AAPT = 'http://schemas.android.com/aapt'
for prefix, uri in (('android', ANDROID), ('aapt', AAPT), ('app', 'http://schemas.android.com/apk/res-auto'),
                    ('tools', 'http://schemas.android.com/tools')):
    ET.register_namespace(prefix, uri)


def unpack():
    """Each AAR into target/aar/NAME; its classes.jar and libs/*.jar into target/classes."""
    libs = []
    for aar in sorted(glob.glob(f'{T}/aar/*.aar')):
        d = aar[:-4]
        if not os.path.isdir(d):
            zipfile.ZipFile(aar).extractall(d)
            for jar in [f'{d}/classes.jar'] + glob.glob(f'{d}/libs/*.jar'):
                if os.path.exists(jar):
                    with zipfile.ZipFile(jar) as z:
                        z.extractall(f'{T}/classes', [n for n in z.namelist()
                                                      if not n.startswith('META-INF/') or n.endswith('.kotlin_module')])
        libs.append(d)
    return libs


def api_level(folder):
    m = re.search(r'-v(\d+)$', folder)
    return int(m.group(1)) if m else 0


def move_inline_attrs(path, out_dir, folder):
    """aapt v1 can't read <aapt:attr> inline resources: each becomes a file of its own."""
    tree = ET.parse(path)
    name = os.path.basename(path)[:-4]
    count = 0
    for parent in tree.iter():
        for child in list(parent):
            if child.tag != f'{{{AAPT}}}attr':
                continue
            inner = list(child)[0]
            kind = 'animator' if inner.tag in ('objectAnimator', 'set', 'animator', 'propertyValuesHolder') else \
                'interpolator' if inner.tag == 'pathInterpolator' else 'drawable'
            qualifiers = folder[folder.index('-'):] if '-' in folder else ''
            new = f'{name}__{count}'
            count += 1
            os.makedirs(f'{out_dir}/{kind}{qualifiers}', exist_ok=True)
            ET.ElementTree(inner).write(f'{out_dir}/{kind}{qualifiers}/{new}.xml', xml_declaration=True, encoding='utf-8')
            attr = child.get('name').replace('android:', f'{{{ANDROID}}}')
            parent.remove(child)
            parent.set(attr, f'@{kind}/{new}')
    tree.write(path, xml_declaration=True, encoding='utf-8')


def prepare_resources(libs):
    """Copies each AAR's res to target/libres/NAME, rewritten for aapt v1."""
    macros = {}
    for lib in libs:
        for f in glob.glob(f'{lib}/res/values/*.xml'):
            macros.update(re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', open(f, encoding='utf-8').read()))
    out = []
    for lib in libs:
        if not os.path.isdir(f'{lib}/res') or not os.listdir(f'{lib}/res'):
            continue
        dest = f'{T}/libres/{os.path.basename(lib)}'
        out.append(dest)
        if os.path.isdir(dest):
            continue
        ids = set()
        for folder in sorted(os.listdir(f'{lib}/res')):
            if api_level(folder) >= 31:
                continue
            os.makedirs(f'{dest}/{folder}', exist_ok=True)
            for f in os.listdir(f'{lib}/res/{folder}'):
                src, dst = f'{lib}/res/{folder}/{f}', f'{dest}/{folder}/{f}'
                if not f.endswith('.xml'):
                    shutil.copy(src, dst)
                    continue
                text = open(src, encoding='utf-8').read()
                text = re.sub(r'@macro/([\w.]+)', lambda m: macros[m.group(1)], text)
                if folder.startswith('values'):
                    text = re.sub(r'<macro name="[^"]+">[^<]*</macro>', '', text)
                    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
                    text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>',
                                  r'<item type="dimen" format="fraction" name="\1">\2</item>', text)
                    text = re.sub(r'<attr (format="[^"]*" )?name="(android:[^"]+)"( format="[^"]*")?', r'<attr name="\2"', text)
                    text = re.sub(r'<attr name="android:lStar"\s*/>', '', text)
                    text = re.sub(r'<declare-styleable[^>]*>.*?</declare-styleable>', dedupe_attrs, text, flags=re.S)
                else:
                    ids.update(re.findall(r'@\+id/([\w.]+)', text))
                open(dst, 'w', encoding='utf-8').write(text)
                if 'aapt:attr' in text:
                    move_inline_attrs(dst, dest, folder)
        if ids:
            with open(f'{dest}/values/zz_ids.xml' if os.path.isdir(f'{dest}/values') else mkvalues(dest), 'w') as f:
                f.write('<resources>' + ''.join(f'<item type="id" name="{i}"/>' for i in sorted(ids)) + '</resources>')
    return out


def mkvalues(dest):
    os.makedirs(f'{dest}/values')
    return f'{dest}/values/zz_ids.xml'


def dedupe_attrs(m):
    seen = set()

    def once(a):
        name = re.search(r'name="([^"]+)"', a.group(0)).group(1)
        if name in seen:
            return ''
        seen.add(name)
        return a.group(0)
    return re.sub(r'<attr [^>]*?(/>|>.*?</attr>)', once, m.group(0), flags=re.S)


def link(resource_dirs):
    os.makedirs(f'{T}/aapt', exist_ok=True)
    command = ['aapt', 'package', '-f', '--auto-add-overlay', '--no-version-vectors', '-M', 'src/main/AndroidManifest.xml',
               '-I', FRAMEWORK, '-S', 'src/main/res'] + [a for d in resource_dirs for a in ('-S', d)] + \
              ['-A', 'src/main/assets', '-J', f'{T}/aapt', '--output-text-symbols', f'{T}/aapt', '-F', f'{T}/resources.ap_']
    subprocess.run(command, check=True)


def read_symbols(path):
    """Ids by (type, name); each styleable's attrs as {attr: index}, taken in file order."""
    symbols, arrays, children, current = {}, {}, {}, None
    for line in open(path):
        parts = line.split(None, 3)
        if parts[0] == 'int[]':
            current = parts[2]
            arrays[current] = [int(x, 16) for x in re.findall(r'0x[0-9a-fA-F]+', parts[3])]
            children[current] = {}
        elif parts[1] == 'styleable':
            children[current][parts[2][len(current) + 1:]] = int(parts[3])
        else:
            symbols[(parts[1], parts[2])] = int(parts[3], 16)
    return symbols, arrays, children


# android: attrs newer than Debian's framework-res (API 29), dropped before linking; ids from android.R.attr.
NEWER_ANDROID_ATTRS = {'android_lStar': 16844359}


def library_r_classes(libs, final):
    """One R class per library package, with the linked ids; styleables rebuilt in id order."""
    ids, final_arrays, final_children = final
    for lib in libs:
        if not os.path.exists(f'{lib}/R.txt') or not os.path.getsize(f'{lib}/R.txt'):
            continue
        package = re.search(r'package="([^"]+)"', open(f'{lib}/AndroidManifest.xml').read()).group(1)
        own, _, children = read_symbols(f'{lib}/R.txt')
        classes = {}
        for (kind, name), value in own.items():
            classes.setdefault(kind, []).append(f'public static final int {name} = 0x{ids.get((kind, name), value):08x};')
        for styleable, attrs in children.items():
            linked = final_children.get(styleable, {})
            pairs = sorted((final_arrays[styleable][linked[a]] if a in linked else NEWER_ANDROID_ATTRS[a], a) for a in attrs)
            lines = classes.setdefault('styleable', [])
            lines.append(f'public static final int[] {styleable} = {{{", ".join(f"0x{v:08x}" for v, _ in pairs)}}};')
            lines += [f'public static final int {styleable}_{attr} = {i};' for i, (_, attr) in enumerate(pairs)]
        path = f'{GEN}/{package.replace(".", "/")}/R.java'
        os.makedirs(os.path.dirname(path), exist_ok=True)
        with open(path, 'w') as f:
            f.write(f'package {package};\npublic final class R {{\n')
            for kind, lines in classes.items():
                f.write(f'public static final class {kind} {{\n' + '\n'.join(lines) + '\n}\n')
            f.write('}\n')


def view_class(tag):
    if '.' in tag:
        return tag
    return f'android.view.{tag}' if tag in ('View', 'ViewStub', 'SurfaceView', 'TextureView') else f'android.widget.{tag}'


def camel(name, upper):
    parts = [p for p in re.split(r'[_.]', name) if p]
    text = ''.join(p[0].upper() + p[1:] for p in parts)
    return text if upper else text[0].lower() + text[1:]


def view_bindings():
    """Android's view binding API for each layout: inflate, bind, getRoot and a field per view id."""
    directory = f'{GEN}/ee/qualeno/ohtujutt/databinding'
    os.makedirs(directory, exist_ok=True)
    for path in sorted(glob.glob('src/main/res/layout/*.xml')):
        layout = os.path.basename(path)[:-4]
        root = ET.parse(path).getroot()
        name, root_type = camel(layout, True) + 'Binding', view_class(root.tag)
        views = [(e.get(f'{{{ANDROID}}}id').split('/')[1], view_class(e.tag)) for e in root.iter()
                 if (e.get(f'{{{ANDROID}}}id') or '').startswith('@+id/')]
        fields = ''.join(f'  public final {t} {camel(i, False)};\n' for i, t in views)
        finds = ''.join(f'    {camel(i, False)} = rootView.findViewById(R.id.{i});\n' for i, _ in views)
        with open(f'{directory}/{name}.java', 'w') as f:
            f.write(f'''package ee.qualeno.ohtujutt.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import ee.qualeno.ohtujutt.R;

public final class {name} {{
  private final {root_type} rootView;
{fields}
  private {name}({root_type} rootView) {{
    this.rootView = rootView;
{finds}  }}

  public {root_type} getRoot() {{
    return rootView;
  }}

  public static {name} inflate(LayoutInflater inflater) {{
    return inflate(inflater, null, false);
  }}

  public static {name} inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {{
    View root = inflater.inflate(R.layout.{layout}, parent, false);
    if (attachToParent) parent.addView(root);
    return bind(root);
  }}

  public static {name} bind(View rootView) {{
    return new {name}(({root_type}) rootView);
  }}
}}
''')


if __name__ == '__main__':
    libraries = unpack()
    link(prepare_resources(libraries))
    library_r_classes(libraries, read_symbols(f'{T}/aapt/R.txt'))
    view_bindings()
