#!/usr/bin/env python3
"""Writes the launcher's placeholder resources: /d1 and /d2 in its pack format, /menu.png and
/i1.png ... /i5.png. Art is blank (flat boxes), texts are the entries' numbers, sounds are silent."""
import os, struct, zlib

HERE = os.path.dirname(os.path.abspath(__file__))


def pack(entries):
    # u16 LE count of offsets, u32 LE offsets (the last one ends the data), then the data
    offsets, pos = [], 0
    for e in entries:
        offsets.append(pos)
        pos += len(e)
    offsets.append(pos)
    return struct.pack('<H', len(offsets)) + b''.join(struct.pack('<I', o) for o in offsets) + b''.join(entries)


def sheet(frames, anims=(), palettes=((0x000000, 0x808080),)):
    # frames: (w, h, dx, dy); each frame filled with colour 1 (ImageSheet's format)
    out = bytes([len(frames)]) + b''.join(struct.pack('BBbb', *f) for f in frames)
    out += bytes([len(anims)]) + b''.join(bytes([len(a)] + list(a)) for a in anims)
    out += bytes([len(palettes), len(palettes[0])])
    out += b''.join(struct.pack('>I', c)[1:] for p in palettes for c in p)
    return out + b''.join(b'\1' * (f[0] * f[1]) for f in frames)


def silent_wav(samples=80, rate=8000):
    data = b'\x80' * samples
    return (b'RIFF' + struct.pack('<I', 36 + len(data)) + b'WAVEfmt ' +
            struct.pack('<IHHIIHH', 16, 1, 1, rate, rate, 1, 8) + b'data' + struct.pack('<I', len(data)) + data)


def blank_png(w, h):
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    raw = b''.join(b'\0' + b'\0\0\0\0' * w for _ in range(h))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0)) +
            chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


def write(name, data):
    with open(os.path.join(HERE, name), 'wb') as f:
        f.write(data)


glyphs = bytes(0 if 33 <= c <= 126 else 0xFF for c in range(256))
font = sheet([(5, 7, 0, 0)], palettes=((0, 0xFFFFFF), (0, 0xFFCC00), (0, 0xFF6300), (0, 0x808080)))
texts = b''.join(str(i).encode() + b'\0' for i in range(60))
write('d1', pack([sheet([(120, 40, -60, -20)]), glyphs, font, texts, b'',
                  sheet([(40, 30, -20, -15)] + [(32, 32, -16, -16)] * 5), b'']))
menu = sheet([(60, 60, -30, -30)] * 10 + [(8, 12, -8, -6), (8, 12, 0, -6)],
             anims=([10], [11], [10], [11], [10], [11]))
write('d2', pack([sheet([(176, 66, 0, 0)] * 3), menu, silent_wav(), silent_wav(), silent_wav()]))
write('menu.png', blank_png(14, 14))
for i in range(1, 6):
    write('i%d.png' % i, blank_png(16, 16))
