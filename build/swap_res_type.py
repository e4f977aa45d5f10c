#!/usr/bin/env python3
"""Swaps two resource type ids in the resources.arsc of an aapt package, in place.

R.java gives the colours type 0x01, which aapt reserves for attr (it has none here), so
public.xml packages them as another type and this moves them back: the type names, the type
chunks' ids and every reference to either type in the table are exchanged.
Usage: swap_res_type.py PACKAGE.ap_ TYPE_A TYPE_B   (e.g. target/resources.ap_ 1 6)
"""
import shutil, struct, sys, zipfile

RES_STRING_POOL, RES_TABLE_PACKAGE, RES_TABLE_TYPE, RES_TABLE_TYPE_SPEC = 0x0001, 0x0200, 0x0201, 0x0202
TYPE_REFERENCE, FLAG_COMPLEX, NO_ENTRY = 0x01, 0x0001, 0xFFFFFFFF


def swap(arsc, a, b):
    data = bytearray(arsc)
    other = {a: b, b: a}

    def fix_ref(pos):  # pos: start of a Res_value (size, res0, dataType, data)
        kind, ref = data[pos + 3], struct.unpack_from("<I", data, pos + 4)[0]
        if kind == TYPE_REFERENCE and ref >> 24 == 0x7F and (ref >> 16) & 0xFF in other:
            ref = (ref & 0xFF00FFFF) | (other[(ref >> 16) & 0xFF] << 16)
            struct.pack_into("<I", data, pos + 4, ref)

    header_size = struct.unpack_from("<H", data, 2)[0]
    pos = header_size
    while pos < len(data):
        kind, hsize, size = struct.unpack_from("<HHI", data, pos)
        if kind == RES_TABLE_PACKAGE:
            type_strings = struct.unpack_from("<I", data, pos + 268)[0]
            pool = pos + type_strings
            offsets = pool + struct.unpack_from("<H", data, pool + 2)[0]
            ia, ib = offsets + 4 * (a - 1), offsets + 4 * (b - 1)
            data[ia:ia + 4], data[ib:ib + 4] = data[ib:ib + 4], data[ia:ia + 4]
            sub = pos + hsize
            while sub < pos + size:
                skind, shsize, ssize = struct.unpack_from("<HHI", data, sub)
                if skind in (RES_TABLE_TYPE, RES_TABLE_TYPE_SPEC) and data[sub + 8] in other:
                    data[sub + 8] = other[data[sub + 8]]
                if skind == RES_TABLE_TYPE:
                    count, start = struct.unpack_from("<II", data, sub + 12)
                    for i in range(count):
                        off = struct.unpack_from("<I", data, sub + shsize + 4 * i)[0]
                        if off == NO_ENTRY:
                            continue
                        entry = sub + start + off
                        esize, flags = struct.unpack_from("<HH", data, entry)
                        if flags & FLAG_COMPLEX:
                            parent, n = struct.unpack_from("<II", data, entry + 8)
                            for m in range(n):
                                fix_ref(entry + esize + 12 * m + 4)
                        else:
                            fix_ref(entry + esize)
                sub += ssize
        pos += size
    return bytes(data)


def main(path, a, b):
    tmp = path + ".tmp"
    with zipfile.ZipFile(path) as src, zipfile.ZipFile(tmp, "w") as out:
        for info in src.infolist():
            content = src.read(info)
            if info.filename == "resources.arsc":
                content = swap(content, a, b)
            out.writestr(info, content)
    shutil.move(tmp, path)


if __name__ == "__main__":
    main(sys.argv[1], int(sys.argv[2]), int(sys.argv[3]))
