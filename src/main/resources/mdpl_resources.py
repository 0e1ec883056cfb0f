#!/usr/bin/env python3
"""Writes the pool game's placeholder resources MDPL/0 ... MDPL/14, the files GameCanvas2's loader
reads: 36, 24, 16, 14, 3, 3, 3, 15, 6, 10, 29, 2, 1, 1 and 5 entries, numbered across the files.
An entry is a varint length (7 bits a byte, high bit on all but the last; it covers the type byte
and the payload), a type byte and the payload: 3 a string table, 4 an image, 0 raw bytes.
Art is blank (flat boxes), texts are the entries' numbers, tracks are silent, and the tables hold
neutral values. Besides the entries the code names, 26 holds the ball colours, 29 the HUD icon
images and 37 and 44 the tables' pockets and cushions."""
import math, os, struct, zlib

HERE = os.path.join(os.path.dirname(os.path.abspath(__file__)), 'MDPL')
COUNTS = [36, 24, 16, 14, 3, 3, 3, 15, 6, 10, 29, 2, 1, 1, 5]


def varint(n):
    out = [n & 0x7f]
    n >>= 7
    while n:
        out.insert(0, 0x80 | (n & 0x7f))
        n >>= 7
    return bytes(out)


def ints(values):
    return b''.join(struct.pack('>i', v) for v in values)


def strings(texts):
    body = varint(len(texts))
    for t in texts:
        b = t.encode('latin-1')
        body += varint(len(b)) + b
    return 3, body


def png(w, h, colour, alpha=None):
    # alpha: optional function (x, y) -> bool, pixels left out are transparent
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    px = struct.pack('>I', colour << 8 | 0xff)
    rows = b''.join(b'\0' + b''.join(px if alpha is None or alpha(x, y) else b'\0\0\0\0' for x in range(w))
                    for y in range(h))
    return 4, (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0)) +
               chunk(b'IDAT', zlib.compress(rows, 9)) + chunk(b'IEND', b''))


def sheet(index, cells, anims, seqs):
    # FontTable's format: id, unused, cell, animation and sequence counts; cells (unused, w, h, LE
    # source x, LE source y); animations (delay, part count, parts dx, dy, cell, flip); sequences
    # (length, animation indices)
    out = bytes([index, 0, len(cells), len(anims), len(seqs)])
    out += b''.join(struct.pack('<BBBhh', 0, w, h, x, y) for w, h, x, y in cells)
    out += b''.join(bytes([4, len(parts)]) + b''.join(struct.pack('bbBB', *p) for p in parts) for parts in anims)
    out += b''.join(bytes([len(s)] + s) for s in seqs)
    return 0, out


def box_sheet(index, w, h, dx, dy, cells=1, seqs=6):
    # cells stacked down the image, animation n shows cell n, sequence s shows animation s mod cells
    return sheet(index, [(w, h, 0, i * h) for i in range(cells)], [[(dx, dy, i, 0)] for i in range(cells)],
                 [[s % cells] for s in range(seqs)])


def silent_midi():
    track = b'\x00\xff\x2f\x00'
    return 0, (b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track)


def raw(data=b''):
    return 0, data


def number_texts(count, tokens=()):
    return strings(['%d %%i' % i if i in tokens else str(i) for i in range(count)])


def fixed(v):
    return int(round(v * 16384))


entries = {}
# string tables: text id = entry << 16 | index; 5 is the version message, 6 to 14 the characters' lines
# (a greeting or a speech), six lines long, so the message box pages them
entries[0] = number_texts(127, (22, 23, 58, 121))
entries[1] = number_texts(74, (0, 1))
entries[2] = number_texts(65, (64,))
entries[4] = number_texts(20)
entries[5] = strings(['0 %s'])
for e in range(6, 15):
    entries[e] = strings(['|'.join(str(e) for _ in range(6))])
# glyph map: characters 33 to 126 are glyphs 0 to 93, bytes from 128 glyph 94, the rest spaces
entries[15] = raw(bytes(c - 33 if 33 <= c <= 126 else 94 if c >= 128 else 0xff for c in range(256)))
# AI tuning, 9 rows of 50 bytes: columns 0-6 percent, 7-10 whole numbers, 11 percent, 12-13 bytes;
# 1 the break's power, 2 the power kept over what a shot needs, 5 the random extra, 6 the least
# gain a route must promise, 9-10 where it breaks from, 11 its aim jitter, 12-13 bank and
# combination routes
entries[16] = raw(b''.join(ints([80, 75, 130, 50, 100, 10, 20, 0, 0, 58, -147, 5]) + bytes([1, 1]) for _ in range(9)))
# segment tables, rows ended by -1: row 0 the menus, row 1 the table. 18 lists node records of 130
# (their sheets and images are read, then initSprite makes each id), 20 texts and images, 23 nothing, 25
# multi-part entries (21: one palette a part)
entries[18] = raw(ints([16, 41] + list(range(46, 55)) + [55, 58, 60, 63, 64, 66, 73, 91, -1] +
                       list(range(16)) + [24, 27, 43, 59, 61] + list(range(67, 73)) + [76, 77, 83, 86, -1]))
entries[20] = raw(ints([0, 1, 2, 4, 60, 61, 67, -1] + list(range(6, 15)) + [99, 101, 107, 159, 160, 162, 62, 66, -1]))
entries[23] = raw(ints([-1, -1]))
entries[25] = raw(ints([21, -1, -1]))
# square roots: entry n is 16 * sqrt(n); sine quarter wave: 65 steps of a 256-step turn
entries[19] = raw(ints([int(16 * math.sqrt(n)) for n in range(256)]))
entries[24] = raw(ints([fixed(math.sin(i * 2 * math.pi / 256)) for i in range(65)]))
# ten palette sets of six colours
entries[21] = raw(ints([0x808080 + 0x101010 * (s % 4), 0x404040, 0xc0c0c0, 0x606060, 0xffffff, 0x202020][k]
                       for s in range(10) for k in range(6)))
# ranking bonuses, 8 rows of 4
entries[22] = raw(ints([v for r in range(8) for v in (100 * (r + 1), 200 * (r + 1), 50, 100)]))
# ball colours 0 to 15, then the HUD icon images
entries[26] = raw(ints([0xffffff, 0xe0e000, 0x0000e0, 0xe00000, 0x800080, 0xff8000, 0x008000, 0x800000, 0x000000,
                        0xe0e000, 0x0000e0, 0xe00000, 0x800080, 0xff8000, 0x008000, 0x800000]))
entries[29] = raw(ints([62] * 12))
# round tables (a slot and a message each), the wave slots (trick shots' layouts), the default top five (name text id,
# score, character, percent)
for k, e in enumerate((33, 31, 27, 32, 28)):
    entries[e] = raw(ints([38 + k, 65540 + k]))
entries[34] = raw(ints([43] + list(range(45, 59))))
# layouts, rows of ball number, x and y: 59 the lag's cue ball behind the head string; 38 to 42
# the training exercises: the cue ball on its spot, ball 3 the one to pot, 1 beside it (exercise
# 1) or in its way (2), 9 and 2 the aids' balls of 3 and 4; exercise 0 has the cue ball and ball 3
# on a line to the top left pocket, ball 3 across the aim up the table, which the aim assist then
# holds on its centre
def layout(*balls):
    return raw(ints([v for n, x, y in balls for v in (n, x << 14, -(y << 14))]))


entries[59] = layout((0, 58, 170))
entries[38] = layout((0, 75, 73), (3, 70, 68))
entries[39] = layout((0, 58, 147), (3, 58, 56), (1, 37, 76))
entries[40] = layout((0, 58, 147), (3, 58, 56), (1, 58, 104))
entries[41] = layout((0, 58, 147), (3, 90, 40), (9, 30, 70))
entries[42] = layout((0, 58, 147), (3, 40, 50), (2, 75, 80))
# the trick shots' layouts (wavesTable): the cue ball on its spot and ball 1 or 2 along the table
for k, e in enumerate([43] + list(range(45, 59))):
    entries[e] = layout((0, 58, 147), (1 + k % 2, 30 + 4 * k, 40 + 3 * k))
entries[30] = raw(b''.join(ints([131126 + r, 500 - 100 * r]) + bytes([r, 0]) for r in range(5)))
# tables: kind, x, y of 6 pockets (kind 2) and 4 cushions (8 left, 16 right, 32 top, 64 bottom)
table = [(2, 15, 13), (2, 101, 13), (2, 13, 102), (2, 103, 102), (2, 15, 191), (2, 101, 191),
         (8, 15, 102), (16, 101, 102), (32, 58, 13), (64, 58, 191)]
for e in (37, 44):
    entries[e] = raw(ints([v for k, x, y in table for v in (k, x << 14, -(y << 14))]))
# images
entries[60] = png(176, 220, 0x102040)
entries[61] = png(151, 91, 0x303060)
entries[62] = png(13, 13, 0x8080c0)
entries[66] = png(40, 20, 0xc0c0c0)
entries[67] = png(10, 46, 0x204060)
entries[68] = png(6, 6, 0xe0e0e0)
entries[69] = png(6, 6, 0xe0c000)
entries[99] = png(58, 102, 0x1e6e3c)
entries[101] = png(6, 138, 0xc04040)
entries[103] = png(40, 20, 0xc08040)
entries[107] = png(66, 32, 0x185a30)
entries[114] = png(120, 40, 0x4060a0)
entries[116] = png(95 * 6, 8, 0xf8f8e8, lambda x, y: x % 6 < 5 and y < 7)
entries[120] = png(60, 20, 0x6060a0)
entries[122] = png(60, 20, 0x60a060)
entries[124] = png(44, 52, 0x806040)
entries[125] = png(9, 10, 0xc0c0c0)
entries[126] = png(5, 5, 0xff0000)
entries[127] = png(30, 12, 0x8080a0)
entries[128] = png(20, 20, 0xa08060)
entries[159] = png(60, 220, 0x402010)
entries[160] = png(116, 8, 0x603018)
entries[162] = png(60, 220, 0x402010)
# silent tracks 0 to 13
for e in range(76, 90):
    entries[e] = silent_midi()
# node records, 9 bytes an id: sheet entry, image entry, style; balls 0-15, portraits 46-54, scroll
# arrows 58, spin cursor 59, buttons 63-64, dialog 66, icons 67-72
nodes = [(-1, -1)] * 92
for i in range(16):
    nodes[i] = (132, 69 if 1 <= i <= 7 else 68)
for i in range(46, 55):
    nodes[i] = (133, 124)
nodes[58], nodes[59], nodes[63], nodes[64], nodes[66] = (134, 125), (135, 126), (136, 127), (136, 127), (137, 127)
for i in range(67, 73):
    nodes[i] = (138, 128)
entries[130] = raw(b''.join(ints(n) + b'\0' for n in nodes))
# sheets; the first byte is the id FontTable caches them under, the sprite kind they start with
entries[131] = sheet(35, [(6, 8, 6 * i, 0) for i in range(95)], [[(0, 0, 0, 0)]], [[0]])
entries[132] = box_sheet(0, 6, 6, -3, -3)
entries[133] = box_sheet(46, 44, 52, 0, -52)
entries[134] = sheet(58, [(9, 5, 0, 0), (9, 5, 0, 5)], [[(-4, -5, 0, 0)], [(-4, 0, 1, 0)]], [[0], [1]])
entries[135] = box_sheet(59, 5, 5, -2, -2)
entries[136] = box_sheet(63, 30, 12, -15, -6)
entries[137] = box_sheet(66, 30, 12, -15, -6)
entries[138] = box_sheet(67, 20, 20, -10, -10)
entries[139] = box_sheet(73, 40, 20, -20, -10)
entries[145] = box_sheet(76, 60, 20, -30, -10)
entries[147] = box_sheet(91, 60, 20, -30, -10)
entries[158] = box_sheet(17, 120, 40, -60, -20)

os.makedirs(HERE, exist_ok=True)
first = 0
for f, count in enumerate(COUNTS):
    out = b''
    for e in range(first, first + count):
        kind, payload = entries.get(e, raw())
        out += varint(1 + len(payload)) + bytes([kind]) + payload
    with open(os.path.join(HERE, str(f)), 'wb') as fh:
        fh.write(out)
    first += count
assert first == 168 and max(entries) < 168
