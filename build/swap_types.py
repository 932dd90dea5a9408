"""Swaps resource type ids 0x01 (attr) and 0x04 (anim) of package 0x7f in an aapt1 resources
package: resources.arsc, every compiled XML file in it, and the generated R.java and R.txt files.
Usage: swap_types.py resources.ap_ generated-sources-dir R.txt"""
import os, re, struct, sys, zipfile

A, B = 0x01, 0x04


def swap_id(v):
    if v >> 24 == 0x7f and (v >> 16) & 0xff in (A, B):
        return (v & 0xff00ffff) | ((B if (v >> 16) & 0xff == A else A) << 16)
    return v


def swap_u32(buf, pos):
    struct.pack_into('<I', buf, pos, swap_id(struct.unpack_from('<I', buf, pos)[0]))


def swap_value(buf, pos):
    # Res_value: size u16, res0 u8, dataType u8, data u32; references (1), attributes (2) and their
    # dynamic forms (7, 8) hold resource ids.
    if buf[pos + 3] in (1, 2, 7, 8):
        swap_u32(buf, pos + 4)


def chunk(buf, pos):
    return struct.unpack_from('<HHI', buf, pos)


def swap_table(buf):
    _, header, size = chunk(buf, 0)
    pos = header
    while pos < size:
        ctype, cheader, csize = chunk(buf, pos)
        if ctype == 0x0200:
            swap_package(buf, pos, cheader, csize)
        pos += csize


def swap_package(buf, start, header, size):
    type_strings = start + struct.unpack_from('<I', buf, start + 8 + 4 + 256)[0]
    # type names are the type pool's strings in id order: swap the offsets of the two names
    offsets = type_strings + chunk(buf, type_strings)[1]
    a, b = offsets + 4 * (A - 1), offsets + 4 * (B - 1)
    buf[a:a + 4], buf[b:b + 4] = buf[b:b + 4], buf[a:a + 4]
    pos = start + header
    while pos < start + size:
        ctype, cheader, csize = chunk(buf, pos)
        if ctype in (0x0201, 0x0202) and buf[pos + 8] in (A, B):
            buf[pos + 8] = B if buf[pos + 8] == A else A
        if ctype == 0x0201:
            swap_entries(buf, pos, cheader)
        pos += csize


def swap_entries(buf, pos, header):
    count, entries = struct.unpack_from('<II', buf, pos + 12)
    for i in range(count):
        offset = struct.unpack_from('<I', buf, pos + header + 4 * i)[0]
        if offset == 0xffffffff:
            continue
        entry = pos + entries + offset
        esize, flags = struct.unpack_from('<HH', buf, entry)
        if flags & 1:  # a bag: parent, count, then (name, value) maps
            swap_u32(buf, entry + 8)
            n = struct.unpack_from('<I', buf, entry + 12)[0]
            for m in range(n):
                swap_u32(buf, entry + esize + 12 * m)
                swap_value(buf, entry + esize + 12 * m + 4)
        else:
            swap_value(buf, entry + esize)


def swap_xml(buf):
    pos = chunk(buf, 0)[1]
    while pos < len(buf):
        ctype, cheader, csize = chunk(buf, pos)
        if ctype == 0x0180:
            for p in range(pos + cheader, pos + csize, 4):
                swap_u32(buf, p)
        elif ctype == 0x0102:
            ext = pos + cheader
            attr_start, attr_size, attr_count = struct.unpack_from('<HHH', buf, ext + 8)
            for i in range(attr_count):
                swap_value(buf, ext + attr_start + i * attr_size + 12)
        pos += csize


def main(apk, gen_dir, rtxt):
    with zipfile.ZipFile(apk) as z:
        items = [(info, z.read(info)) for info in z.infolist()]
    with zipfile.ZipFile(apk + '.tmp', 'w') as z:
        for info, data in items:
            buf = bytearray(data)
            if info.filename == 'resources.arsc':
                swap_table(buf)
            elif info.filename.endswith('.xml') and buf[:2] == b'\x03\x00':
                swap_xml(buf)
            z.writestr(info, bytes(buf))
    os.replace(apk + '.tmp', apk)
    pattern = re.compile(r'0x7f0([14])([0-9a-f]{4})')
    files = [rtxt] + [os.path.join(d, f) for d, _, fs in os.walk(gen_dir) for f in fs if f == 'R.java']
    for name in files:
        with open(name) as f:
            text = f.read()
        text = pattern.sub(lambda m: '0x7f0%s%s' % ('4' if m.group(1) == '1' else '1', m.group(2)), text)
        with open(name, 'w') as f:
            f.write(text)


if __name__ == '__main__':
    main(*sys.argv[1:])
