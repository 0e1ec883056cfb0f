#!/usr/bin/env python3
"""Writes the racing game's placeholder resources: /ASP3/level.bin (the track and the units'
tuning, read by GameScreen.initLevel) and /ASP3/sprites.bin (blank sprite sheets in
SpriteSheet.load's format, read by GameScreen.loadSprites)."""
import os, struct

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), 'ASP3')


# level.bin: big-endian, as DataInputStream reads it; every array is a u16 count and its values
def shorts(a):
    return struct.pack('>%dH' % (len(a) + 1), len(a), *(v & 0xFFFF for v in a))


def signed_bytes(a):
    return struct.pack('>H%db' % len(a), len(a), *a)


def ints(a):
    return struct.pack('>H%di' % len(a), len(a), *a)


def table(rows, row=ints):
    return struct.pack('>H', len(rows)) + b''.join(row(r) for r in rows)


TILES = 48
flags = [0] * TILES           # tileTags: opcode << 12 | argument
flags[0] = 0x8000             # hazard: a grounded player is ghosted; the crest of tile 47 lifts one
                              # by what it ran into tile 0, none at the tile's very start (1 in ~300)
flags[2] = 0x4000 | 6         # pickup: item 6, on lap 0 alone (both units are busy on the later laps)
flags[10] = 0x4000 | 0        # pickup 20 tiles ahead: item 0
flags[22] = 0x4000 | 1        # pickup: item 1
flags[27] = 0x1000 | 7        # item 7: a solid bar across the left edge, met squarely on its line
flags[30] = 0x1000 | 2        # item 2: a bar that breaks
flags[32] = 0x1000 | 3        # item 3: a solid bar on the left shoulder, which the player at its margin only grazes
flags[33] = 0x9000 | 8        # traffic on, one every 8000 (about 2 s), the first 10 tiles ahead
flags[34] = 0x7000 | 100      # ramp
flags[35] = 0x4000 | 4        # pickup: item 4 (tile 7 of the next lap)
flags[40] = 0x6000 | 768      # darker
flags[44] = 0x3000 | 0        # wall pattern 0
flags[45] = 0x4000 | 5        # pickup: item 5 (tile 17 of the next lap)
flags[46] = 0x6000 | 0        # light again
flags[47] = 0x5000            # event 5 on lap 2
segments = [208 if t == 36 else 0 for t in range(TILES)]  # 208: an edge wrecks; & 192: the panel moves aside
walls = [3 if 12 <= t <= 18 else 4 if 45 <= t <= 47 else 0 for t in range(TILES)]  # 4: left lane shut
curves = [20 if 14 <= t <= 22 else -20 if 38 <= t <= 44 else 0 for t in range(TILES)]
slopes = [30 if 24 <= t <= 27 or t == 47 else -30 if 28 <= t <= 31 else 0 for t in range(TILES)]

level = struct.pack('>11h',
                    TILES,  # tileCount: tiles a lap
                    4,      # laneCount: lanes
                    500,    # laneWidth: lane width
                    -750,   # firstLaneOffset: lane 0's middle
                    0b0011, # forwardLaneMask: lanes 2 and 3 go the player's way
                    2,      # forwardLaneCount
                    1000,   # roadHalfWidth: half the road's width
                    300,    # roadMargin: how far past the edge the player may go
                    2,      # lastLap: the last lap (laps 0, 1, 2)
                    128,    # chaserFuelFactor
                    2)      # slotCount: rival slots
level += shorts(flags) + signed_bytes([v - 256 if v > 127 else v for v in segments]) + signed_bytes(walls)
level += signed_bytes(curves) + signed_bytes(slopes)
level += table([[-1000, -600]], shorts)                   # wallPatterns: wall pattern 0
# items: x and kind; a kind is a bar's (barWidths, breakEffects) or a pickup's
# (pickupEffects, pickupHeights). Two pickup units, each taken 20 tiles ahead, hold four a lap;
# on lap 0 item 6 takes the place of item 1.
level += shorts([750, 750, 750, -1485, 750, 750, 750, -1000]) + signed_bytes([0, 1, 0, 2, 3, 4, 5, 2])
level += ints([400, 0, 230])                              # barWidths: bar width by kind
level += table([[7, 0], [], []])                          # breakEffects: kind 0 breaks (sheet, animation), 2 is solid
level += table([[0, 2], [0, 3], [0, 0], [0, 4], [0, 0], [0, 1]])  # pickupEffects: pickup kind -> effect
level += ints([0, 0, 0, 60, 0, 0])                        # pickupHeights: pickup kind -> height
level += ints([5, 10, 5, 20, 20, 50, 20, 100, 10, 0, 0, 30])  # eventCoins
level += table([[18, 18]] * 8)                            # Car.fuel: [left, full] a slot
level += table([[-12, -2, 0x2A, 12, -2, -0x56]] * 6, signed_bytes)  # Car.spriteData
# the player's tuning, which every other unit copies
level += shorts([1024, 1024, 0, 0, 130, 140, 150, 160, 170, 200, 0, 1])  # shape
level += ints([0, 216177, 284444, 341333])                # speeds: stages 0-3 (0, 190, 250, 300 km/h)
level += ints([0, 45511, 91022, 136533, 182044, 227555])  # thresholds: gears
level += struct.pack('>3i', 2048, 182044, 1200)           # accel, drag, steer


# sprites.bin: a u16 count, then each sheet as a u16 length and its bytes (little-endian inside)
def rgb(r, g, b):
    """A palette colour as the sheets hold it: 0x8000 (opaque) and 5 bits a channel."""
    return 0x8000 | (r >> 3) << 10 | (g >> 3) << 5 | b >> 3


def sheet(frames, groups, anims, colour):
    """frames: (w, h); group g shows frame g % frames; entry j of an animation shows group
    j % groups. Pixels are 1 bit a pixel, all colour 0: each frame is an opaque flat box."""
    n = len(frames)
    out = struct.pack('<HIH', 0, 0x1000000, n) + b''.join(struct.pack('<BB', w, h) for w, h in frames)
    out += struct.pack('<H', groups)
    for g in range(groups):
        w, h = frames[g % n]
        out += struct.pack('<BbbB', g % n, -(w // 2), -h, 0)
    out += struct.pack('<H', groups) + b''.join(struct.pack('<BBH', 1, 0, g) for g in range(groups))
    out += bytes(4 * groups)
    out += struct.pack('<H', sum(anims)) + b''.join(struct.pack('<BBbbB', j % groups, 0, 0, 0, 0)
                                                    for a in anims for j in range(a))
    out += struct.pack('<H', len(anims))
    first = 0
    for a in anims:
        out += struct.pack('<BBH', a, 0, first)
        first += a
    out += struct.pack('<HBBHHH', 0x5515, 1, 2, colour, colour, 0x200)
    for w, h in frames:
        out += struct.pack('<H', (w * h + 7) // 8) + bytes((w * h + 7) // 8)
    return out


def scaled(colour):
    return sheet([(32, 24), (16, 12), (8, 6), (4, 3)], 4, [4], colour)  # entry k: the sprite at scale 4096 >> k


sheets = [
    sheet([(16, 16)], 1, [2] * 14, rgb(255, 255, 0)),   # 0 Car.badgeSprites
    sheet([(32, 24)], 1, [2] * 9, rgb(255, 255, 255)),  # 1 Car.carSprites
    sheet([(8, 8)], 1, [2] * 2, rgb(255, 0, 255)),      # 2 Car.flagSprites
    sheet([(32, 24)], 1, [1] * 8, rgb(0, 0, 255)),      # 3 Car.chaserSprites
    sheet([(32, 8)], 1, [], rgb(32, 32, 32)),           # 4 Car.shadowSprites
    sheet([(24, 24)], 1, [4] * 22, rgb(255, 128, 0)),   # 5 Car.effectSprites
    sheet([(8, 8)], 1, [2] * 2, rgb(128, 128, 128)),    # 6 Car.exhaustSprites
    sheet([(32, 8)], 7, [], rgb(48, 48, 48)),           # 7 Car.skidSprites
    sheet([(16, 8)], 1, [4] * 2, rgb(160, 128, 96)),    # 8 Car.dustSprites
    sheet([(16, 16)], 3, [2], rgb(0, 255, 255)),        # 9 Car.panelSprites
] + [scaled(rgb(255, 0, 0))] * 2 + [                    # 10-11 GameScreen.sprites[0-1]: the rival
    scaled(rgb(0, 128, 255)),                           # 12 sprites[2]: traffic
    scaled(rgb(0, 255, 128)),                           # 13 sprites[3]: oncoming traffic
    scaled(rgb(255, 160, 0)),                           # 14 sprites[4]: the roadblock
    scaled(rgb(32, 32, 32)),                            # 15 sprites[5]: a pickup's shadow
    scaled(rgb(255, 255, 128)),                         # 16 sprites[6]: a spark
] + [scaled(rgb(255, 96, 0))] * 3 + [scaled(rgb(0, 200, 0))] * 6 + [  # 17-25 sprites[7-15]
    sheet([(5, 7)], 1, [10], rgb(255, 255, 255)),       # 26 the font: entry k is digit k
]
sprites = struct.pack('>H', len(sheets)) + b''.join(struct.pack('>H', len(s)) + s for s in sheets)

os.makedirs(OUT, exist_ok=True)
for name, data in (('level.bin', level), ('sprites.bin', sprites)):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)
