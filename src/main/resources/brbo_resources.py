#!/usr/bin/env python3
"""Writes the brain-training game's placeholder resources under BRBO/: one file for each name that
BrainCanvas.recordName gives, holding each record at its fixed offset and size (recordOffset,
recordSize). Sprites are in Sprite's 0x03DF format with blank art (flat boxes), texts are the
entries' numbers, sounds are silent, and the tables hold neutral values."""
import os, struct

HERE = os.path.join(os.path.dirname(os.path.abspath(__file__)), 'BRBO')

# id: (file, offset, size), as BrainCanvas lays them out
SIZES = [12018, 8964, 5303, 6294, 6269, 2365, 212, 3276, 1772, 14916, 331, 310, 746, 40698, 1950,
         509, 12299, 910, 410, 9134, 1196, 1916, 276, 3681, 19813, 306, 5308, 723, 5324, 11763,
         5378, 6076, 1067, 12901, 11925, 847, 12791, 847, 847, 847, 847, 40882, 2926, 3482, 778,
         1710, 849, 605, 336, 141, 242, 177, 184, 205, 1245, 179, 2532, 292, 339, 397, 219, 219,
         243, 1196, 1916, 280, 396, 600, 266, 260, 240, 297, 697, 276]
FILES = (['SPRITES_GAMELOFT'] + ['SPRITES_COMMON'] * 12 + ['SPRITES_BG'] * 3 + ['SPRITES_MENU'] * 7 +
         ['SPRITES_CLOCK', 'SPRITES_TILES'] + ['SPRITES_LEASTGREATEST'] * 2 +
         ['SPRITES_HOCUSPOCUS'] * 2 + ['SPRITES_BALANCE', 'SPRITES_TRAVELLING', 'SPRITES_MYSTERY',
         'SPRITES_SHAPE_REFLECTION', 'SPRITES_ORDER', 'SPRITES_PRINT_PRESS'] + ['STRINGS'] * 6 +
         ['SPRITES_INTRO'] + ['SPRITES_GRADE'] * 2 + ['BALANCEDB', 'COMMON_DATA'] +
         ['COMMON_GAMESOUNDS'] * 28)
FONTS = {2: (6, 8), 3: (8, 12), 4: (7, 10), 8: (7, 10)}  # glyph (w, h), the last two columns blank
SOUNDS = [19, 20, 21, 22] + list(range(46, 74))
STRINGS = range(35, 41)
DATA = {11, 44, 45}
PALETTES = 8
# 0x4444 colours: one per palette, transparent colour 0
FONT_COLOURS = [0xFFFF, 0xF44F, 0xFC00, 0xF0A0, 0xFA0A, 0xF08A, 0xF666, 0xFAA0]
BOX_COLOURS = [0xF777, 0xF966, 0xF696, 0xF669, 0xF996, 0xF969, 0xF699, 0xF888]
# backgrounds: frames drawn as a 176 x 220 box about their point, or a 176 x 55 header box below it
BACKGROUNDS = {13: ([0], True), 41: ([0], True), 16: ([0, 11], False)}
BG_COLOURS = [0xFDDC, 0xFCDE, 0xFDEC, 0xFECD, 0xFEDD, 0xFDED, 0xFDDE, 0xFEEE]


def runs(colour, count):
    # 0x64F0 pixels with a 2-colour palette: bit 0 the colour, the bits from 1 up the repeat count
    out = b''
    while count > 0:
        n = min(count, 128)
        out += bytes([(n - 1) << 1 | colour])
        count -= n
    return out


def sprite(size, font=None, background=None):
    if font:
        # one glyph module; frame c (character c + 32) draws entry c, as the text code reads it
        w, h = font
        modules = [(w, h, b''.join(runs(1, w - 2) + runs(0, 2) for _ in range(h)))]
        frames, seqs = 128, 4
        entries = [(0, 0, 0, 0)] * frames
        firsts = list(range(frames))
        counts = [1] * frames
        colours = FONT_COLOURS
    else:
        # three flat 6x6 boxes; every frame draws entry 0 (module 0, centred on its point)
        modules = [(6, 6, runs(1, 36))] * 3
        seqs = 32 if size > 1000 else 4
        frames = min(128, (size - 60 - 4 * PALETTES - 9 * seqs) // 4)
        entries = [(0, -3, -3, 0)]
        firsts = [0] * frames
        counts = [1] * frames
        colours = BOX_COLOURS
        if background:
            modules.append((176, 55, runs(1, 176 * 55)))
            centred = background[1]
            entries += [(3, -88, -110 + 55 * k, 0) for k in range(4)] if centred else [(3, 0, 0, 0)]
            for f in background[0]:
                firsts[f], counts[f] = 1, len(entries) - 1
            colours = BG_COLOURS
    out = struct.pack('<HI', 0x03DF, 0x1000)
    out += struct.pack('<H', len(modules)) + b''.join(bytes([m[0], m[1]]) for m in modules)
    out += struct.pack('<H', len(entries)) + b''.join(struct.pack('<Bbbb', *e) for e in entries)
    out += struct.pack('<H', frames) + b''.join(struct.pack('<BBH', c, 0, f) for c, f in zip(counts, firsts))
    # sequence s is one step showing frame s for four ticks
    out += struct.pack('<H', seqs) + b''.join(struct.pack('<BBbbB', s, 4, 0, 0, 0) for s in range(seqs))
    out += struct.pack('<H', seqs) + b''.join(struct.pack('<BBH', 1, 0, s) for s in range(seqs))
    out += struct.pack('<HBB', 0x4444, PALETTES, 2) + b''.join(struct.pack('<HH', 0, c) for c in colours)
    out += struct.pack('<H', 0x64F0) + b''.join(struct.pack('<H', len(m[2])) + m[2] for m in modules)
    return out


def silent_wav(size):
    # 8-bit mono silence filling the whole record
    data = b'\x80' * (size - 44)
    return (b'RIFF' + struct.pack('<I', size - 8) + b'WAVEfmt ' +
            struct.pack('<IHHIIHH', 16, 1, 1, 8000, 8000, 1, 8) + b'data' + struct.pack('<I', len(data)) + data)


def strings(count, texts):
    # width byte 2, BE count, BE offsets from the end of the table, zero-terminated strings
    body, offsets = b'', []
    for t in texts:
        offsets.append(len(body))
        body += t.encode('latin-1') + b'\0'
    return bytes([2]) + struct.pack('>H', count) + b''.join(struct.pack('>H', o) for o in offsets) + body


def level_data():
    # [1] values skipped after index 3, [2] values per game; 8 global percentages and rates, then
    # for each of the 12 games: 3 fill steps, 3 band steps, low and high rate, two time ranges (ms)
    game = [10, 10, 10, 10, 10, 10, 10, 30, 3000, 1000, 6000, 3000]
    values = [0, 8, 12] + [100] * 8 + game * 12
    return b''.join(struct.pack('>H', v) for v in values)


def common_data():
    # parseTables' blocks; 124 tile rows of 4, 9 or 16 cells (colour << 4 | shape), grouped by
    # groupStarts
    lengths = [4] * 19 + [9] * 58 + [16] * 47
    rows = b''.join(bytes([n] + [((i + k) % 5) << 4 | (i * 3 + k) % 5 for k in range(n)])
                    for i, n in enumerate(lengths))
    out = bytes(9 + 30 + 21) + bytes(47 * 2 + 7 * 2) + bytes(20) + rows
    return out + bytes([0, 10, 19, 48, 77, 101, 113, 124]) + bytes(20 * 2)


def record(i):
    size = SIZES[i]
    if i in FONTS:
        data = sprite(size, FONTS[i])
    elif i in SOUNDS:
        data = silent_wav(size)
    elif i == 36:
        data = strings(281, ['144 x.x.x' if n == 144 else str(n) for n in range(281)])
    elif i in STRINGS:
        # the other languages' records hold 281 empty entries
        data = strings(281, [''] * 281)
    elif i == 11:
        data = level_data()
    elif i == 45:
        data = common_data()
    elif i in DATA:
        data = b''
    else:
        data = sprite(size, background=BACKGROUNDS.get(i))
    assert len(data) <= size, (i, len(data), size)
    return data + bytes(size - len(data))


os.makedirs(HERE, exist_ok=True)
banks = {}
for i in range(len(SIZES)):
    banks[FILES[i]] = banks.get(FILES[i], b'') + record(i)
for name, data in banks.items():
    with open(os.path.join(HERE, name), 'wb') as f:
        f.write(data)
