#!/usr/bin/env python3
"""Writes the village game's placeholder resources /MMN/0 ... /MMN/7 in the container format
SoundPlayer reads (u32 LE count, u32 LE end offsets, each entry a type byte and its payload).
Art is blank (flat boxes), texts are the entries' numbers, sounds are silent.

/MMN/0 string table; /MMN/1 sounds (2, 4, 5); /MMN/2 font, its character map, icon sheets,
layout sheets, title picture, portraits; /MMN/3 body sheets and their tables; /MMN/4 stat table,
villager, action and dialog data, conditions, scripts, reactions; /MMN/5, /MMN/6 part sheets of
the two body types; /MMN/7 colour sets."""
import os, struct, zlib

HERE = os.path.join(os.path.dirname(os.path.abspath(__file__)), 'MMN')
ORIGIN = (88, 101)  # where the canvas puts its layout nodes


def container(entries):
    data, ends = b'', []
    for kind, payload in entries:
        data += bytes([kind]) + payload
        ends.append(len(data))
    return struct.pack('<I', len(entries)) + b''.join(struct.pack('<I', e) for e in ends) + data


def array(items):  # SoundPlayer.readByteArray: a skipped byte, u32 count, the bytes
    return b'\0' + struct.pack('<I', len(items)) + bytes(b & 255 for b in items)


def arrays(rows):  # SoundPlayer.readByteArrays: a skipped byte, u32 count, u32 length + bytes each
    return b'\0' + struct.pack('<I', len(rows)) + b''.join(
        struct.pack('<I', len(r)) + bytes(b & 255 for b in r) for r in rows)


def rgb555(rgb):
    r, g, b = rgb
    return (r >> 3) << 10 | (g >> 3) << 5 | b >> 3


def sheet(frames, parts=(), sets=(), seqs=(), palettes=((0, 0),), fill=1):
    """frames: (w, h) image frames filled with colour `fill`, or ('box', w, h, (r, g, b)) colour
    frames (drawn as flat rectangles; a 1x1 one calls the canvas's layout entry). parts: (frame, dx,
    dy). sets: part lists with their box (x, y, w, h). seqs: lists of (set, ticks, dx, dy)."""
    out = struct.pack('<HI', 0, 0) + struct.pack('<H', len(frames))
    for f in frames:
        if f[0] == 'box':
            r, g, b = f[3]
            out += struct.pack('<b', -1) + bytes([b, g, r, 0, f[1], f[2]])
        else:
            out += bytes([f[0], f[1]])
    out += struct.pack('<H', len(parts)) + b''.join(struct.pack('<Bbbb', p[0], p[1], p[2], 0) for p in parts)
    out += struct.pack('<H', len(sets))
    out += b''.join(struct.pack('<BBH', len(s[0]), 0, s[1]) for s in sets)
    out += b''.join(struct.pack('<bbBB', *s[2]) for s in sets)
    flat = [step for q in seqs for step in q]
    out += struct.pack('<H', len(flat)) + b''.join(struct.pack('<BBbbB', s[0], s[1], s[2], s[3], 0) for s in flat)
    out += struct.pack('<H', len(seqs))
    at = 0
    for q in seqs:
        out += struct.pack('<BBH', len(q), 0, at)
        at += len(q)
    out += struct.pack('<HBB', 21781, len(palettes), len(palettes[0]))
    out += b''.join(struct.pack('<H', rgb555(c) if isinstance(c, tuple) else c) for p in palettes for c in p)
    out += struct.pack('<H', 5632)
    for f in frames:
        size = 0 if f[0] == 'box' else (f[0] * f[1] + 1) // 2
        out += struct.pack('<H', size) + bytes([fill << 4 | fill]) * size
    return out


class Builder:
    """Collects parts, part sets and sequences for a sheet."""

    def __init__(self):
        self.parts, self.sets, self.seqs = [], [], {}

    def part_set(self, parts, box=(0, 0, 1, 1)):
        self.sets.append((parts, len(self.parts), box))
        self.parts.extend(parts)
        return len(self.sets) - 1

    def seq(self, number, steps):
        self.seqs[number] = steps

    def build(self, frames, count, **kw):
        empty = self.part_set([])
        seqs = [self.seqs.get(n, [(empty, 0, 0, 0)]) for n in range(count)]
        return sheet(frames, self.parts, self.sets, seqs, **kw)


def png(w, h, rgb):
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    raw = b''.join(b'\0' + bytes(rgb) * w for _ in range(h))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0)) +
            chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def silent_wav(samples=80, rate=8000):
    data = b'\x80' * samples
    return (b'RIFF' + struct.pack('<I', 36 + len(data)) + b'WAVEfmt ' +
            struct.pack('<IHHIIHH', 16, 1, 1, rate, rate, 1, 8) + b'data' + struct.pack('<I', len(data)) + data)


def write(name, data):
    os.makedirs(HERE, exist_ok=True)
    with open(os.path.join(HERE, name), 'wb') as f:
        f.write(data)


# /MMN/0: the string table (u32 count, u32 end offsets, ISO-8859-1 bytes). Each entry is its
# number; the about text (40, screen 20) keeps its line break '|' and the version '%'. A message
# marked '!' (74, the day) closes; one marked '%' (731, villager 3 asked again) brings a reward;
# '#' (434, too little money) is an alert; '~' (625, villager 4 met) is said in the villager's
# speech bubble.
texts = [str(i).encode('latin-1') for i in range(936)]
texts[40] = b'40|%'
texts[434] = b'#434'
texts[74] = b'!74'
texts[731] = b'%731'
texts[625] = b'~625'
ends, at = [], 0
for t in texts:
    at += len(t)
    ends.append(at)
write('0', container([(0, struct.pack('<I', len(texts)) + b''.join(struct.pack('<I', e) for e in ends) + b''.join(texts))]))

# /MMN/1: sounds 2 (message), 4 and 5 (music), silent; the other entries are empty.
write('1', container([(1, silent_wav()) if i in (2, 4, 5) else (0, b'') for i in range(6)]))

# /MMN/2: interface.
MARK_L, MARK_C, MARK_R, DUMMY, ARROW, ROW, ROW_OK, ROW_ON = range(8)
layout_frames = [('box', 1, 1, (0, 0, 0)), ('box', 1, 1, (255, 0, 0)), ('box', 1, 1, (0, 0, 255)),
                 ('box', 0, 0, (0, 0, 0)), ('box', 5, 7, (40, 40, 40)), ('box', 120, 15, (200, 200, 200)),
                 ('box', 120, 15, (255, 255, 255)), ('box', 120, 15, (255, 230, 120))]
L = Builder()


def layout(number, events, origin=ORIGIN, frames=None):
    """events: {event: (x, y, 'l' | 'c' | 'r')} in screen pixels; one frame, or several."""
    steps = []
    for ev in (frames or [events]):
        parts = []
        for k in range(max(ev) + 1 if ev else 0):
            if k in ev:
                x, y, a = ev[k]
                parts.append(({'l': MARK_L, 'c': MARK_C, 'r': MARK_R}[a], x - origin[0], y - origin[1]))
            else:
                parts.append((DUMMY, 0, 0))
        steps.append((L.part_set(parts), 1, 0, 0))
    L.seq(number, steps)


layout(0, {12: (6, 22, 'l'), 13: (0, 0, 'l'), 14: (150, 124, 'l'), 15: (150, 124, 'l'), 16: (132, 140, 'l'),
           17: (132, 158, 'l'), 18: (172, 158, 'r'), 19: (152, 172, 'c')})
layout(1, {12: (6, 22, 'l'), 13: (0, 0, 'l'), 14: (150, 124, 'l'), 15: (150, 124, 'l'), 16: (132, 140, 'l'),
           17: (132, 158, 'l'), 18: (172, 158, 'r'), 20: (88, 4, 'c')})
layout(2, {10: (6, 22, 'l')})
layout(3, {1: (152, 100, 'l')})
layout(4, {1: (40, 4, 'c'), 2: (110, 4, 'c')})
layout(6, {1: (40, 4, 'c'), 2: (110, 4, 'c')})
for n, box in ((9, ROW), (10, ROW_OK), (11, ROW_ON)):
    L.seq(n, [(L.part_set([(box, 0, 0), (MARK_L, 18, 3)]), 1, 0, 0)])
L.seq(14, [(L.part_set([(DUMMY, 0, 0)] * 3 + [(MARK_L, 0, 0)]), 1, 0, 0)])
layout(13, {12: (88, 4, 'c'), 13: (8, 20, 'l'), 14: (88, 110, 'c'), 15: (88, 64, 'l')})
layout(15, {14: (88, 4, 'c'), 15: (88, 100, 'c'), 16: (88, 116, 'c'), 17: (88, 60, 'l'), 18: (20, 134, 'l')})
layout(16, {6: (88, 110, 'c'), 8: (8, 150, 'l'), 9: (132, 150, 'l'), 10: (172, 150, 'r')})
layout(19, {3: (150, 24, 'l')})
layout(20, {8: (88, 4, 'c'), 9: (8, 22, 'l'), 10: (168, 22, 'r')})
layout(21, {3: (6, 40, 'l'), 4: (22, 40, 'l'), 5: (112, 42, 'l')})
layout(24, {})
layout(25, {1: (6, 191, 'l'), 2: (4, 193, 'l'), 3: (172, 193, 'l'), 4: (166, 191, 'r')})
layout(26, {2: (150, 20, 'l')})
layout(27, {1: (150, 20, 'l')})
layout(29, {2: (150, 20, 'l')})
L.seq(31, [(L.part_set([(ARROW, -2, -3)], (-2, -3, 5, 7)), 1, 0, 0)])
layout(33, {25: (88, 4, 'c'), 27: (8, 26, 'l'), 30: (110, 24, 'l'), 29: (8, 44, 'l'), 31: (110, 44, 'l'),
            33: (8, 64, 'l'), 35: (110, 64, 'l'), 36: (130, 64, 'l'), 37: (150, 64, 'l'), 38: (110, 84, 'l'),
            39: (130, 84, 'l'), 40: (150, 84, 'l'), 42: (8, 104, 'l'), 43: (110, 104, 'l')})
layout(34, {1: (88, 90, 'l'), 2: (88, 120, 'c'), 3: (88, 140, 'c')})
layout(35, {2: (88, 120, 'c'), 3: (88, 140, 'c')})
layout(41, {1: (88, 130, 'c'), 2: (60, 100, 'l')})
layout(44, {5: (50, 140, 'l'), 6: (80, 140, 'l'), 7: (110, 140, 'l')})
layout(45, {3: (80, 140, 'l'), 4: (88, 120, 'c')})
layout(47, {2: (8, 20, 'l'), 3: (88, 150, 'l'), 4: (88, 110, 'c')})
layout(48, {5: (4, 24, 'l')})
layout(49, None, frames=[{0: (88, 8, 'c'), 1: (88, 50, 'c'), 2: (88, 80, 'c'), 3: (88, 110, 'c')},
                         {4: (88, 50, 'c'), 5: (88, 80, 'c'), 6: (88, 110, 'c')}])
layout(50, {1: (88, 180, 'l')})
layout(51, {2: (4, 24, 'l')})
layout(52, {1: (88, 4, 'c'), 2: (150, 6, 'l'), 3: (34, 50, 'l'), 4: (88, 42, 'l'), 5: (142, 50, 'l'),
            6: (34, 110, 'l'), 7: (88, 102, 'l'), 8: (142, 110, 'l'), 9: (88, 160, 'l')})
layout(53, {19: (40, 24, 'l'), 28: (24, 22, 'l'), 29: (8, 46, 'l'), 37: (22, 46, 'l'), 30: (64, 46, 'l'),
            39: (78, 46, 'l'), 31: (100, 46, 'l'), 40: (114, 46, 'l'), 32: (132, 46, 'l'), 41: (146, 46, 'l'),
            38: (88, 62, 'c'), 42: (160, 38, 'l'),
            20: (8, 80, 'l'), 21: (8, 102, 'l'), 22: (8, 124, 'l'), 23: (8, 146, 'l'),
            24: (60, 80, 'l'), 25: (60, 102, 'l'), 26: (60, 124, 'l'), 27: (60, 146, 'l'),
            33: (172, 80, 'r'), 34: (172, 102, 'r'), 35: (172, 124, 'r'), 36: (172, 146, 'r')})
layouts = L.build(layout_frames, 60)

M = Builder()


def boxes(b, number, steps):
    """steps: (frame, ticks, x, y); one part a step."""
    b.seq(number, [(b.part_set([(f, x, y)], (x, y, 16, 16)), t, 0, 0) for f, t, x, y in steps])


misc_frames = [('box', 26, 9, (60, 90, 160)), ('box', 26, 9, (90, 130, 220)), ('box', 40, 13, (20, 20, 60)),
               ('box', 5, 7, (255, 255, 255)), ('box', 16, 4, (30, 30, 30)), ('box', 8, 8, (255, 200, 0)),
               ('box', 8, 8, (255, 120, 0))]
boxes(M, 0, [(0, 6, -30, -2), (1, 6, -30, -2)])
boxes(M, 3, [(2, 1, -36, -4)])
boxes(M, 29, [(5, 3, -4, -44), (6, 3, -4, -46), (5, 3, -4, -48)])
boxes(M, 30, [(6, 4, -4, -48), (5, 4, -4, -48)])
boxes(M, 31, [(3, 1, -2, -3)])
boxes(M, 86, [(4, 1, -8, -2)])
misc = M.build(misc_frames, 100)

I0 = Builder()
map_frames = [('box', 20, 14, (90, 140, 90)), ('box', 20, 14, (250, 250, 120)), ('box', 20, 14, (250, 120, 120)),
              ('box', 20, 14, (120, 60, 60)), ('box', 6, 6, (255, 255, 255)), ('box', 8, 8, (0, 0, 160)),
              ('box', 6, 10, (255, 80, 0)), ('box', 6, 10, (255, 180, 0))]
boxes(I0, 2, [(6, 2, -3, -10), (7, 2, -3, -12), (6, 2, -3, -14)])
boxes(I0, 3, [(7, 4, -3, -14), (6, 4, -3, -14)])
boxes(I0, 22, [(0, 1, -10, -7)])
boxes(I0, 23, [(1, 1, -10, -7)])
boxes(I0, 24, [(2, 4, -10, -7), (3, 4, -10, -7)])
boxes(I0, 25, [(4, 1, -3, -12)])
boxes(I0, 26, [(5, 1, 6, -4)])
map_icons = I0.build(map_frames, 27)

I1 = Builder()
icon_frames = [('box', 10, 10, ((k * 67) % 200 + 55, (k * 131) % 200 + 55, (k * 29) % 200 + 55)) for k in range(100)]
for k in range(100):
    if k in (27, 88):
        boxes(I1, k, [(k, 4, 0, 0), ((k + 1) % 100, 4, 0, 0)])
    else:
        boxes(I1, k, [(k, 4 if k == 28 else 1, 0, 0)])
ui_icons = I1.build(icon_frames, 100)

I5 = Builder()
for k, rgb in enumerate(((80, 80, 200), (250, 220, 60), (60, 60, 60), (230, 230, 255))):
    boxes(I5, k, [(k, 1, 0, 0)])
weather = I5.build([('box', 16, 12, c) for c in ((80, 80, 200), (250, 220, 60), (60, 60, 60), (230, 230, 255))], 4)

font = sheet([(3, 8), (4, 7)], parts=[(0, 1, 0), (1, 0, 0)], sets=[([0, 1], 0, (0, 0, 4, 8))],
             palettes=((0, (255, 255, 255)), (0, (0, 0, 0))))
charmap = [1 if 33 <= c <= 126 or c >= 161 else 0 for c in range(256)]
write('2', container([(0, font), (0, array(charmap)), (0, map_icons), (0, ui_icons), (0, weather),
                      (0, layouts), (0, misc), (0, png(176, 203, (40, 60, 110)))] +
                     [(0, png(32, 32, (150, 150, 150)))] * 4))

# /MMN/3: the two body types. A body frame is one row; its kind (-1 own art, 0..5 a part sheet)
# is in the row table, and every row is one frame of its part sheet's slots.
ROWS = [(-1, 8, 8, -4, -30), (0, 3, 9, -9, -22), (1, 3, 9, 6, -22), (2, 12, 10, -6, -22), (3, 10, 3, -5, -3),
        (4, 10, 9, -5, -12), (5, 10, 4, -5, -33)]
ORDER = [4, 5, 3, 1, 2, 0, 6]


def body():
    b = Builder()
    s = b.part_set([(r, ROWS[r][3], ROWS[r][4]) for r in ORDER], (-9, -33, 18, 33))
    for n in range(100):
        if n == 1:
            b.seq(n, [(s, 3, 0, 0), (s, 3, 1, 0), (s, 3, 0, 0), (s, 3, -1, 0)])
        else:
            b.seq(n, [(s, 8, 0, 0), (s, 8, 0, -1)])
    return b.build([(r[1], r[2]) for r in ROWS], 100, palettes=((0, (248, 200, 160)) + (0,) * 6,))


SLOTS = ([3, 3, 6, 2, 6, 14], [3, 3, 6, 2, 6, 6])
known = [1 if k in (0, 1, 2, 5, 9, 24, 29, 32, 33) else 0 for k in range(39)]
write('3', container([(0, body()), (0, body()),
                      (0, arrays([[r[0] for r in ROWS]] * 2)), (0, arrays([[1] * 6] * 2)),
                      (0, arrays([[v for i in range(6) for v in (i, i % 3, i % 2)]] * 2)),
                      (0, arrays([[0, 20, 30, 40, 50, 60, 70], [0, 15, 25, 35, 45, 55, 65]])),
                      (0, arrays([[0, 25, 35, 45, 55, 65, 75], [0, 20, 30, 40, 50, 60, 70]])),
                      (0, array([0, 0, 1, 0])), (0, array(known))]))

# /MMN/4 entry 0: 45 stats (u16 string key, u8, s8 low, s8 high, u8 default, s8 range count,
# ranges {u16 key, s8 low, s8 high}); stat 39 (mood) has the bands 285 ... 290.
stats = []
for k in range(45):
    low, high, default, ranges = 0, 100, 0, []
    if k in (4, 5, 10, 11):
        high = 63
    elif k in (6, 8, 43):
        low, high = -1, 127
    elif k in (7, 9, 1, 44):
        high, default = 127, 1 if k == 9 else 0
    elif k == 12:
        high = 7
    elif 13 <= k <= 33:
        default = 20
    elif k == 35:
        high, default = 127, 10
    elif k in (36, 37, 38):
        high = 255
    elif k in (39, 40):
        low = -100
        if k == 39:
            ranges = [(285, 0, 9), (286, 10, 29), (287, 30, 49), (288, 50, 69), (289, 70, 89), (290, 90, 127)]
    elif k == 41:
        default = 50
    elif k == 0:
        high = 1
    stats.append(struct.pack('<HBbbBb', 180 + k, 0, low, high if high < 128 else high - 256, default, len(ranges)) +
                 b''.join(struct.pack('<Hbb', *r) for r in ranges))
stat_table = bytes([len(stats)]) + b''.join(stats)
# Conditions (a 2-byte header, u16 offsets; a record: tests << 3 | how they combine, u16 action
# id, the tests). The code's own (11, 15, 20, 28, 58, 59, 63, 64, 85, 236, 247, 252, 253, 272) never
# hold; 1 always holds; 2 holds while the villager's mood (stat 39, source 0) is 10 or more.
NEVER, ALWAYS, MOOD10 = bytes([0, 255, 255, 0, 2, 1, 1]), bytes([0, 255, 255, 0, 2, 0, 0]), bytes([0, 255, 255, 0, 39 << 2, 10, 127])
base = 2 + 273 * 2
conditions = (b'\0\0' + b''.join(struct.pack('<H', o) for o in [base, base + 7, base + 14] + [base] * 270) +
              NEVER + ALWAYS + MOOD10)
# Actions (a count, 5 bytes each: body sequence, hold << 3 | reaction level, 0, 0, icon or 255):
# 0 stands, 1 walks its path (sequence 4), 2 greets the player (icon 44 in the cursor).
actions = bytes([3, 0, 0, 0, 0, 255, 4, 0, 0, 0, 255, 2, 0, 0, 0, 44])

# Villager templates (entry 1): a count, u16 offsets, the attribute list (its first entry unused),
# then each: scripted character (-1 none), body type, an operand per attribute (0: a value, 1: a
# range lo hi), and three subsets (min, max, pool size, pool): the player's stats the villager
# cares about, and two more.
ATTRS = [0, 4, 5, 6, 7, 8, 9, 13, 16, 17, 19, 20, 30, 39, 41, 43]


def template(scripted, body, hair):
    ops = [bytes([0, hair]), bytes([1, 0, 5]), bytes([1, 0, 5]), bytes([1, 0, 7]), bytes([1, 0, 5]), bytes([1, 0, 7])]
    ops += [bytes([1, 15, 40])] * 6 + [bytes([0, 0]), bytes([0, 40]), bytes([0, 255])]
    return (bytes([scripted & 255, body]) + b''.join(ops) + bytes([1, 2, 6, 13, 16, 17, 19, 20, 30]) +
            bytes([0, 1, 2, 13, 19]) + bytes([0, 1, 2, 17, 20]))


# 0, 1 ordinary villagers of each body; 2 scripted 18 (asks a yes/no question); 3 scripted 4.
templates = [template(-1, 0, 0), template(-1, 1, 1), template(18, 1, 2), template(4, 0, 1)]
at, offsets = 1 + 2 * len(templates) + 1 + len(ATTRS), []
for t in templates:
    offsets.append(at)
    at += len(t)
villagers = (bytes([len(templates)]) + b''.join(struct.pack('<H', o) for o in offsets) + bytes([len(ATTRS)] + ATTRS) +
             b''.join(templates))


# The dialog tree (entry 3): a topic count; a topic: kind ('A', 'B', 'C'), u16 text, script,
# subject count, then its subjects: kind ('M', 'N'), u16 text, script, answer count (the answers'
# texts follow the subject's). Chat, compliment, ask: for money (please, now) or about the day, and
# the village's services: the clothes shop, the hairdresser, the bank, the place's things, a home.
def node(kind, text, script, count):
    return bytes([ord(kind)]) + struct.pack('<H', text) + bytes([script, count])


tree = (bytes([4]) + node('A', 66, 0, 0) + node('B', 67, 1, 0) + node('C', 68, 255, 2) + node('M', 69, 2, 2) +
        node('N', 72, 3, 0) + node('C', 75, 255, 5) + node('N', 76, 4, 0) + node('N', 77, 5, 0) + node('N', 78, 6, 0) +
        node('N', 79, 7, 0) + node('N', 80, 8, 0))


# Scripts (entry 5): a count, u16 offsets, each an entry count and entries: a 10-byte head (u16
# condition or 65535, the answer it takes or 255, 0, 0, the script's number, 0 ...) and commands
# up to a 0: 1 stat delta (the villager's), 2 stat delta (the player's), 3 u16 (a message), 4 var
# value (a story variable), 5 screen stage (opens it), 6 u16 (paid into the bank).
def entry(script, body, cond=65535, answer=255):
    return struct.pack('<HB', cond, answer) + bytes([0, 0, script, 0, 0, 0, 0]) + body + b'\0'


def mood(d):
    return bytes([1, 39, d & 255])


scripts = [[entry(0, mood(12))],
           [entry(1, mood(20), cond=2), entry(1, mood(-5))],
           [entry(2, bytes([2, 35, 20]) + mood(-10), cond=2, answer=0), entry(2, bytes([3]) + struct.pack('<H', 73) + mood(-5))],
           [entry(3, bytes([3]) + struct.pack('<H', 74))],
           [entry(4, bytes([5, 18, 40]))], [entry(5, bytes([5, 18, 62]))], [entry(6, bytes([6]) + struct.pack('<H', 20))],
           [entry(7, bytes([5, 18, 48]))], [entry(8, bytes([5, 18, 53]))]]
at, body = 1 + 2 * len(scripts), b''
for sc in scripts:
    body += struct.pack('<H', at)
    at += 1 + sum(len(e) for e in sc)
script_table = bytes([len(scripts)]) + body + b''.join(bytes([len(sc)]) + b''.join(sc) for sc in scripts)
# Reactions (entry 6): a count, u16 offsets, a rule: radius in tenths of a cell, level, u16
# condition, option count, options (u16 condition, action): within 2 cells a villager greets.
reactions = bytes([1]) + struct.pack('<H', 3) + bytes([20, 7]) + struct.pack('<H', 1) + bytes([1]) + struct.pack('<H', 1) + bytes([2])
write('4', container([(0, stat_table), (0, villagers), (0, actions), (0, tree), (0, conditions), (0, script_table),
                      (0, reactions)]))

# /MMN/5, /MMN/6: per body type, part sheets 0 ... 5, one frame a slot (one row of each kind).
for n, slots in (('5', SLOTS[0]), ('6', SLOTS[1])):
    parts = []
    for kind in range(6):
        row = [r for r in ROWS if r[0] == kind][0]
        parts.append((0, sheet([(row[1], row[2])] * slots[kind], palettes=((0,) * 8,), fill=2 if kind == 5 else 5)))
    write(n, container(parts))

# /MMN/7: colour sets of eight RGB555 colours: 0 clothes (colour 5 shows), 1 hair (colour 2 shows).
CLOTHES = [(200, 40, 40), (40, 80, 200), (40, 160, 60), (230, 200, 40), (140, 60, 170), (240, 130, 30),
           (240, 240, 240), (120, 120, 120)]
HAIR = [(30, 20, 10), (110, 60, 20), (230, 200, 90), (190, 70, 20), (170, 170, 170), (60, 80, 200)]


def colour_sets(colours, at):
    out = bytes([len(colours)])
    for c in colours:
        row = [(0, 0, 0)] * 8
        row[at] = c
        out += b''.join(struct.pack('<H', rgb555(x)) for x in row)
    return out


write('7', container([(0, colour_sets(CLOTHES, 5)), (0, colour_sets(HAIR, 2))]))

# /MMN/8: the world. Entry 0 is the world sheet: ground tiles by terrain (0, 1 grass, 2 wall, 3
# path), props (4 house, 5 tree) and the highlight (6). Entry 1 + L is level L: width, height, a
# terrain byte a cell (0 grass, 1 wall, 2 path), an entry count and entries of nine shorts: 'z' a
# zone at scroll [1], [2]; 'a' path node [3] at cell [1], [2], next node [4]; 'v' villager [6] of
# template [3] at [1], [2], action [5], first node [8]; 'p' the player's start; 'o' prop [5], its
# price [6] and that of its inside [7] (a house 100 and 50, a tree 20 and 10).
W = Builder()
world_frames = [('box', 30, 14, (90, 150, 70)), ('box', 30, 14, (100, 165, 80)), ('box', 30, 14, (110, 100, 100)),
                ('box', 30, 14, (200, 180, 120)), ('box', 26, 22, (170, 110, 70)), ('box', 32, 12, (160, 50, 40)),
                ('box', 4, 10, (110, 75, 40)), ('box', 18, 16, (40, 120, 40)), ('box', 10, 4, (255, 240, 0))]
for k in range(4):
    W.seq(k, [(W.part_set([(k, -15, -7)], (-15, -7, 30, 14)), 1, 0, 0)])
W.seq(4, [(W.part_set([(4, -13, -22), (5, -16, -32)], (-16, -32, 32, 32)), 1, 0, 0)])
W.seq(5, [(W.part_set([(6, -2, -10), (7, -9, -24)], (-9, -24, 18, 24)), 1, 0, 0)])
W.seq(6, [(W.part_set([(8, -5, -2)], (-5, -2, 10, 4)), 1, 0, 0)])
# Part sets 7 ... 70 for the inside of a home (the canvas's stages 53, 54 and equipTable): the
# floors 2, 16, 19, the walls 47, 48, 67 ... 70; the palettes reach 200.
world_frames += [('box', 30, 14, (190, 160, 120)), ('box', 15, 24, (220, 210, 180))]
for n in range(7, 71):
    W.part_set([(9, -15, -7)] if n in (16, 19) else [(10, 0, -24)] if n in (47, 48, 67, 68, 69, 70) else [])
world = W.build(world_frames, 7, palettes=[(0, ((k * 37) % 256, (k * 91) % 256, (k * 53) % 256),
                                            ((k * 71) % 256, (k * 17) % 256, (k * 113) % 256)) for k in range(201)])


def level(size, props, people, nodes, start, paths):
    cells = [1 if x in (0, size - 1) or y in (0, size - 1) else 0 for y in range(size) for x in range(size)]
    for x, y in paths:
        cells[x + y * size] = 2
    out = []
    # Zones a screen (176 x 176) apart, the middle one centred on the map's middle.
    mx, my = 0, size * 8
    for j in (-1, 0, 1):
        for i in (-2, -1, 0, 1, 2):
            out.append([ord('z'), mx - 88 + i * 176, my - 88 + j * 176, 0, 0, 0, 0, 0, 0])
    for seq, x, y in props:
        cells[x + y * size] = 1
        out.append([ord('o'), x, y, 0, 0, seq] + ([100, 50] if seq == 4 else [20, 10]) + [0])
    for n, (x, y, nxt) in enumerate(nodes):
        out.append([ord('a'), x, y, n, nxt, 0, 0, 0, 0])
    for cell, tpl, x, y, action, first in people:
        out.append([ord('v'), x, y, tpl, 0, action, cell, 0, first])
    out.append([ord('p'), start[0], start[1], 0, 0, 0, 0, 0, 0])
    return (bytes([size, size] + cells + [len(out)]) +
            b''.join(struct.pack('<9h', *e) for e in out))


# Level 0, the village: the player starts at (10, 10) on the crossing paths, a tree blocks the way
# up; villager 1 stands two cells left, 3 (the question) three cells down, 4 further, and 2 walks a
# square. The other places share a small map with villagers 5 and 6.
village = level(20, [(4, 5, 5), (4, 5, 14), (4, 14, 5), (5, 10, 8), (5, 3, 12), (5, 16, 8)],
                [(1, 0, 8, 10, 0, -1), (2, 1, 14, 13, 1, 0), (3, 2, 10, 13, 0, -1), (4, 3, 7, 14, 0, -1)],
                [(14, 13, 1), (17, 13, 2), (17, 16, 3), (14, 16, 0)], (10, 10),
                [(x, 10) for x in range(1, 19)] + [(10, y) for y in range(1, 19)])
place = level(12, [(5, 6, 3)], [(5, 0, 4, 6, 0, -1), (6, 1, 8, 8, 1, 0)],
              [(8, 8, 1), (9, 5, 2), (5, 9, 0)], (6, 6), [(x, 6) for x in range(1, 11)])
write('8', container([(0, world), (0, village)] + [(0, place)] * 38))
