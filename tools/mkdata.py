#!/usr/bin/env python3
"""Writes the game's resources into src/main/resources: the packs /h, /a and /i (GameCore's pack
format), the splash /minisoyo.pak and the MIDI files. The art is blank flat-colour placeholders.
Resource ids and table layouts are the ones Game.java reads. Run: python3 tools/mkdata.py"""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def png(width, height, pixels, palette):
    """8-bit paletted PNG, 16-colour PLTE right after IHDR (GameCore.buildPng needs that)."""
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    raw = b''.join(b'\0' + bytes(pixels[y * width:(y + 1) * width]) for y in range(height))
    plte = b''.join(bytes(c) for c in palette)
    assert len(plte) == 48
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 3, 0, 0, 0))
            + chunk(b'PLTE', plte) + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


def pack(resources):
    header = 4 + 4 * (len(resources) + 1)
    offsets, at = [], header
    for r in resources:
        offsets.append(at)
        at += len(r)
    offsets.append(at)
    return struct.pack('<I', len(resources)) + b''.join(struct.pack('<I', o) for o in offsets) + b''.join(resources)


def s8(values):
    return bytes(v & 255 for v in values)


def shade(rgb, f):
    return tuple(min(255, int(c * f)) for c in rgb)


def palette(rgb):
    # 0 background (transparent after recolouring), 1-8 shades of the colour, 9 outline, 10 white.
    return [(0, 0, 0)] + [shade(rgb, 0.55 + 0.08 * i) for i in range(8)] + [(20, 20, 20), (255, 255, 255)] + [(0, 0, 0)] * 5


# ---- Graphic sets: one region per 16x16 cell of the 64x32 sheet ----
REGIONS = s8(v for c in range(8) for v in ((c % 4) * 8, (c // 4) * 8, 8, 8))
BODY = (-6, -6, 12, 12)


def frame(region, dx=-8, dy=-8, ext=None, box2=None):
    return dict(region=region, dx=dx, dy=dy, ext=ext, box2=box2)


def anim(frames, loop=False, box0=BODY):
    """An animation block: flags, frame count, box offset, frame offsets, frames, box 0."""
    records, offsets = [], []
    for f in frames:
        offsets.append(len(records) // 4)
        flags = (4 if f['ext'] else 0) | (8 if f['box2'] else 0)
        records += [flags, f['dx'], f['dy'], f['region']]
        if f['ext']:
            records += [f['ext'][0], f['ext'][1], 0, 0]
        if f['box2']:
            records += list(f['box2'])
    block = [(0x80 if loop else 0) | (0x20 if box0 else 0), len(frames), len(records) // 4] + offsets + records
    return block + (list(box0) if box0 else [])


class SetData:
    """Places animation blocks; an animation's index is its byte offset / 4."""

    def __init__(self):
        self.data = []

    def add(self, block, at=None):
        if at is None:
            at = (len(self.data) + 3) // 4
        assert len(self.data) <= at * 4, 'animation %d overlaps' % at
        self.data += [0] * (at * 4 - len(self.data)) + block
        return at

    def bytes(self):
        return s8(self.data + [0] * (-len(self.data) % 4))


UP, RIGHT, DOWN = 0, 1, 2
REACH = {UP: (-8, -22, 16, 16), RIGHT: (4, -8, 18, 16), DOWN: (-8, 4, 16, 18)}
AHEAD = {UP: (-8, -24), RIGHT: (6, -8), DOWN: (-8, 6)}
anim_table = [0] * 116
for row in (0, 4, 8):
    anim_table[row:row + 4] = [0, 0, 0, 2]        # mirror rows: left is right mirrored

sets = [SetData() for _ in range(10)]
# Set 0, the player: stand, walk, three combo swings per direction with an attack box.
p = sets[0]
stand = p.add(anim([frame(0)]))
walk = p.add(anim([frame(0, ext=(3, 0)), frame(1, ext=(3, 0))], loop=True))
anim_table[12:16] = [stand] * 4
anim_table[16:20] = [walk] * 4
for step in range(3):
    swing = {d: p.add(anim([frame(2 + step, ext=(4, 0), box2=REACH[d])])) for d in (UP, RIGHT, DOWN)}
    anim_table[20 + 4 * step:24 + 4 * step] = [swing[UP], swing[RIGHT], swing[DOWN], swing[RIGHT]]
# Set 1: item drop (one frame per item look), level-up at 8, the "needs an item" hint at 16.
sets[1].add(anim([frame(0), frame(1), frame(2), frame(3)]), at=0)
sets[1].add(anim([frame(4, ext=(4, 0)), frame(5, ext=(4, 0)), frame(4, ext=(4, 0))], box0=None), at=8)
HINT = sets[1].add(anim([frame(6, ext=(6, 0)), frame(7, ext=(6, 0))], box0=None), at=16)
# Set 2: element 0 weapon effects, hit spark at 6, death puff at 10.
sets[2].add(anim([frame(0, ext=(4, 0))], box0=None), at=6)
sets[2].add(anim([frame(2, ext=(3, 0)), frame(3, ext=(3, 0)), frame(4, ext=(3, 0))], box0=None), at=10)
for element_set, first in ((sets[2], 32), (sets[4], None)):
    effect = {d: element_set.add(anim([frame(5, *AHEAD[d], ext=(4, 0), box2=REACH[d])], box0=None)) for d in (UP, RIGHT, DOWN)}
    row = [effect[UP], effect[RIGHT], effect[DOWN], effect[RIGHT]]
    if first:
        anim_table[32:36] = row
    else:
        for power in range(3):
            for element in range(1, 5):
                at = 32 + 20 * power + 4 * element
                anim_table[at:at + 4] = row
# Set 3: burst. Set 5: shot, hurting on contact through its frame box.
sets[3].add(anim([frame(6, ext=(2, 0)), frame(7, ext=(2, 0))], box0=None), at=0)
shot = sets[5].add(anim([frame(7, -4, -4, box2=(-4, -4, 8, 8))], loop=True, box0=None), at=0)
anim_table[92:96] = [shot] * 4
# Set 6, enemies: idle, walk, hit, melee and ranged (event tick 2), block at animTable 96.
e = sets[6]
touch = (-6, -6, 12, 12)
e_idle = e.add(anim([frame(0, box2=touch)], loop=True))
e_walk = e.add(anim([frame(0, ext=(3, 0), box2=touch), frame(1, ext=(3, 0), box2=touch)], loop=True))
e_hit = e.add(anim([frame(2, ext=(3, 0), box2=touch)]))
e_melee = e.add(anim([frame(3, ext=(6, 2), box2=(-12, -12, 24, 24))]))
e_ranged = e.add(anim([frame(4, ext=(6, 2), box2=touch)]))
for i, a in enumerate((e_idle, e_walk, e_hit, e_melee, e_ranged)):
    anim_table[96 + 4 * i:100 + 4 * i] = [a] * 4
# Sets 7 to 9: barrier, chest (closed at 0, opening at 4), item object.
sets[7].add(anim([frame(0)], loop=True, box0=(-8, -8, 16, 16)), at=0)
sets[8].add(anim([frame(0)], loop=True, box0=(-8, -8, 16, 16)), at=0)
CHEST_OPEN = sets[8].add(anim([frame(1, ext=(4, 0)), frame(2, ext=(4, 0))], box0=(-8, -8, 16, 16)), at=4)
sets[9].add(anim([frame(0)], loop=True), at=0)

# ---- Tables ----
# enemyData: class, -, alert px, reach px, grid speed, level (Player2), level, cooldown x18,
# shot row, shot speed, shot damage, maskBits, mirror row, -, aim x, aim y.
enemy_data = s8([0, 0, 80, 28, 3, 1, 1, 2, 0, 3, 1, 0x0A, 1, 0, 0, 0,
                 0, 0, 96, 32, 3, 6, 6, 3, 0, 4, 2, 0x0A, 1, 0, 0, 0])
# enemyStats: defence, attack, behaviour flags (grid mover, knockback, summon, shots, melee; boss).
enemy_stats = struct.pack('<6i', 1, 1, 0x4 | 0x8 | 0x10 | 0x40 | 0x80 | 0x100 | 0x200, 3, 4, 0x2 | 0x4 | 0x40 | 0x200)
# enemyInfo rows: class, -, maskBits, item needed, opening animation. Rows 0-5 items (1 revive,
# 2-5 element items), 6 a chest that needs item 2, 9-12 barriers.
info = [[2, 0, 0x04, 0, 0]] * 6 + [[24, 0, 0x19, 2, CHEST_OPEN], [2, 0, 0, 0, 0], [2, 0, 0, 0, 0]] + [[25, 0, 0x19, 0, 0]] * 4
enemy_info = s8(v for r in info for v in r)
object_flags = struct.pack('<13i', *([0] * 13))
spawn = [[0, 0, 0, 0, 0] for _ in range(26)]
spawn[0] = [0, 0, 0, 24, -1]
for cls in (2, 24, 25):
    spawn[cls][4] = 0
enemy_spawn = s8(v for r in spawn for v in r)
# attackData: direction orders, item frames per kind, gold values (x10) of kinds 2-6, shot vectors.
attack_data = s8([0, 1, 2, 3, 1, 2, 3, 0, 2, 3, 0, 1, 3, 0, 1, 2] + [0, 1, 2, 2, 2, 2, 3]
                 + [1, 2, 5, 10, 20] + [0, 1, -1, 1, 1, 1])
type_ids = s8([0, 25, 24, 2])
drop_table = s8([HINT] * 160)
colours = {0: (60, 120, 255), 1: (255, 220, 40), 2: (255, 255, 255), 3: (255, 140, 0), 4: (120, 255, 255),
           5: (255, 60, 200), 8: (200, 40, 40), 9: (140, 140, 140), 10: (170, 110, 40), 11: (120, 220, 80),
           12: (220, 60, 60), 13: (160, 0, 160), 14: (255, 80, 0), 15: (80, 160, 255), 16: (80, 255, 80),
           17: (255, 255, 120)}
palettes = b''.join(bytes(c) for k in range(18) for c in palette(colours.get(k, (128, 128, 128))))
messages = b''.join(m.encode('ascii') + b'\0' for m in (
    'A sign: the chest opens for whoever carries the blue gem.',
    'You have fallen. Back to the title.',
    'Welcome! Walk with the arrows, attack with FIRE. The left soft key returns to the title.'))

# ---- The map: 20 x 24 cells of 16 px ----
COLS, ROWS = 20, 24
tiles = [1] * (COLS * ROWS)
solid = [0] * (COLS * ROWS)


def put(c, r, tile, coll):
    tiles[r * COLS + c], solid[r * COLS + c] = tile, coll


for c in range(COLS):
    put(c, 0, 2, 1)
    put(c, ROWS - 1, 2, 1)
for r in range(ROWS):
    put(0, r, 2, 1)
    put(COLS - 1, r, 2, 1)
for c in range(4, 12):
    put(c, 12, 2, 1)
for r in range(14, 23):
    put(9, r, 2, 1)
for c in range(10, 19, 2):
    put(c, 17, 2, 1)                   # the boss's room: rows 18-22, a barrier in each gap of row 17
for c in range(12, 16):
    put(c, 12, 3, 1 | (0 + 1) << 2)    # breakable, tile type 0 (may drop an item)
put(6, 16, 3, 1 | (13 + 1) << 2)       # breakable, type 13 (no drop)
records = []


def record(word, c, r):
    records.append([word, c * 16, r * 16, c * 16 + 15, r * 16 + 15])
    tiles[r * COLS + c] = {0x2000: 4, 0x2200: 5, 0x2400: 6}.get(word & 0xfe00, tiles[r * COLS + c])


record(0x8000 | 19 << 6, 3, 3)                        # start point
for c, r, row in ((10, 15, 0), (14, 16, 0), (15, 20, 1)):
    record(0x8000 | 1 << 6 | row, c, r)               # enemies (row 1 is the boss)
for c, r, row in ((5, 8, 1), (6, 9, 2), (7, 9, 3), (8, 9, 4), (9, 9, 5), (12, 6, 6), (17, 17, 9), (15, 17, 10), (13, 17, 11), (11, 17, 12)):
    record(0x8000 | 3 << 6 | row, c, r)               # objects
record(0x2000, 3, 9)                                  # healing spot
record(0x2000 | 1 << 9 | 0, 8, 3)                     # sign: read with FIRE
record(0x2000 | 1 << 9 | 0x100 | 2, 5, 3)             # welcome: shown on touch
record(0x2000 | 2 << 9 | 2, 13, 6)                    # item trigger: uses item 2
map_data = s8([COLS, ROWS, 16, 16] + tiles + solid + [len(records)]) + b''.join(struct.pack('<5H', *r) for r in records)

data_pack = [enemy_data, enemy_stats, enemy_info, object_flags, enemy_spawn, s8(anim_table), attack_data,
             type_ids, drop_table, palettes, messages, map_data] + [REGIONS] * 10 + [s.bytes() for s in sets]
assert len(data_pack) == 32

# ---- Images ----
def sheet_pixels():
    px = [0] * (64 * 32)
    for cell in range(8):
        ox, oy = (cell % 4) * 16, (cell // 4) * 16
        for y in range(2, 14):
            for x in range(2, 14):
                edge = x in (2, 13) or y in (2, 13)
                eye = 9 <= x <= 11 and 4 <= y <= 6
                px[(oy + y) * 64 + ox + x] = 9 if edge else 10 if eye else 1 + cell
    return px


tile_colours = [(0, 0, 0), (70, 150, 70), (110, 110, 120), (150, 100, 50), (60, 200, 220), (60, 80, 200),
                (170, 80, 200), (40, 40, 40), (90, 60, 30)] + [(0, 0, 0)] * 7
tile_px = [0] * (64 * 48)
for n in range(1, 13):
    ox, oy = ((n - 1) % 4) * 16, ((n - 1) // 4) * 16
    for y in range(16):
        for x in range(16):
            base = {1: 1, 2: 2, 3: 3, 4: 4, 5: 5, 6: 6, 11: 8}.get(n, 1)
            line = (x == 0 or y == 0) and n in (2, 3)
            speck = n == 11 and (x * 7 + y * 3) % 5 == 0
            tile_px[(oy + y) * 64 + ox + x] = 7 if line or speck else base
image_pack = [png(64, 48, tile_px, tile_colours),
              png(64, 32, sheet_pixels(), palette((128, 128, 128))),
              png(24, 14, [1] * (24 * 14), [(0, 0, 0), (255, 255, 0)] + [(0, 0, 0)] * 14)]


def midi(notes, ticks=96):
    track = b''
    for note in notes:
        track += bytes([0, 0x90, note, 90]) + bytes([ticks & 0x7f, 0x80, note, 0])
    track += b'\x00\xff\x2f\x00'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track


splash = png(64, 32, [1 + (x // 8 + y // 8) % 2 for y in range(32) for x in range(64)],
             [(0, 0, 0), (200, 160, 40), (240, 220, 120)] + [(0, 0, 0)] * 13)
files = {
    'h': pack([bytes([0, ord('a')]), bytes([32, ord('i')])]),
    'a': pack(data_pack),
    'i': pack(image_pack),
    'minisoyo.pak': bytes((b + 1) & 255 for b in splash),
    'm.mid': midi([60, 64, 67, 72, 67, 64, 60, 55]),
    's1.mid': midi([76]), 's2.mid': midi([79]), 's11.mid': midi([40, 36]),
}
os.makedirs(OUT, exist_ok=True)
for name, data in files.items():
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)
print('wrote', ', '.join(sorted(files)))
