#!/usr/bin/env python3
"""Writes the game's data files into src/main/resources.

The original art is missing: every image is a blank placeholder, a PNG of one flat
colour (a colour for each sprite type). Levels are drawn below as text.
Run: python3 tools/gendata.py
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
CELL = 12
ITEM = 8


def png(w, h, rgb):
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    rows = b''.join(b'\0' + bytes(rgb) * w for _ in range(h))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows)) + chunk(b'IEND', b''))


def ints(*values):
    return struct.pack('>%di' % len(values), *values)


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


def shade(rgb, k):
    return tuple(max(0, c - 40 * k) for c in rgb)


# Screen parts: HUD, top of the play background, its side column, logo, title, -, -, font
EXT = [(176, 40, (60, 40, 20)), (176, 40, (194, 154, 80)), (14, 140, (150, 110, 60)),
       (60, 14, (255, 200, 0)), (176, 220, (210, 170, 90)), None, None,
       (7 * (ord('Z') - 31), 7, (255, 255, 255))]

# Sprite types: id: (colour, style, size, collidable, solid, walkable, group, layer, weight, jumpable, hidden)
# style 1 directional (4 frames: up, right, left, down), 2 looping strip of 2 frames, 3 one image
TYPES = {
    0: ((220, 40, 40), 1, CELL, 0, 0, 0, 0, 0, 0, 0, 0),         # hero
    1: ((139, 107, 61), 3, CELL, 0, 1, 0, 0, 0, 0, 0, 0),        # wall
    2: ((232, 211, 160), 3, CELL, 0, 0, 1, 0, 0, 0, 0, 0),       # floor
    3: ((46, 111, 208), 3, CELL, 0, 0, 0, 0, 0, 0, 0, 0),        # water
    4: ((150, 150, 150), 3, CELL, 0, 0, 1, 0, 0, 0, 0, 0),       # platform
    5: ((0, 200, 0), 3, CELL, 0, 1, 0, 0, 0, 0, 0, 0),           # switch, on
    6: ((64, 192, 64), 3, CELL, 0, 0, 1, 0, 0, 0, 0, 0),         # cross
    7: ((0, 220, 220), 3, ITEM, 1, 0, 0, 20, 1, 0, 0, 0),        # bonus: 20 seconds
    8: ((255, 255, 255), 3, CELL, 0, 0, 1, 0, 0, 0, 0, 0),       # exit
    9: ((255, 100, 100), 3, ITEM, 1, 0, 0, 1, 2, 0, 0, 0),       # bonus: a life
    10: ((225, 200, 150), 3, CELL, 0, 0, 1, 0, 0, 0, 0, 1),      # hidden floor
    11: ((160, 82, 45), 3, CELL, 0, 1, 0, 0, 0, 1, 0, 0),        # heavy box
    12: ((222, 184, 135), 3, CELL, 0, 1, 0, 0, 0, 2, 0, 0),      # light box
    13: ((70, 40, 90), 3, CELL, 0, 1, 0, 2, 0, 0, 0, 0),         # door, second key
    14: ((200, 200, 255), 3, ITEM, 1, 0, 0, 2, 0, 0, 1, 0),      # second key
    15: ((255, 0, 255), 2, CELL, 0, 1, 0, 0, 0, 0, 0, 0),        # dancer
    16: ((255, 96, 192), 3, ITEM, 1, 0, 0, 100, 0, 0, 0, 0),     # bonus: 100 points
    17: ((110, 90, 60), 3, CELL, 0, 1, 0, 0, 0, 0, 0, 0),        # pillar
    18: ((0, 100, 0), 3, CELL, 0, 1, 0, 0, 0, 0, 0, 0),          # switch, off
    19: ((255, 215, 0), 3, ITEM, 1, 0, 0, 1, 0, 0, 1, 0),        # key
    20: ((90, 58, 26), 3, CELL, 0, 1, 0, 1, 0, 0, 0, 0),         # door
    21: ((240, 220, 170), 3, CELL, 0, 0, 1, 0, 0, 0, 0, 0),      # sand
    22: ((255, 150, 220), 3, ITEM, 1, 0, 0, 500, 0, 0, 0, 0),    # bonus: 500 points
    23: ((0, 160, 160), 3, ITEM, 1, 0, 0, 50, 1, 0, 0, 0),       # bonus: 50 seconds
    24: ((90, 60, 90), 1, CELL, 1, 0, 0, 0, 0, 0, 0, 0),         # scorpion
    25: ((255, 140, 0), 2, CELL, 0, 1, 0, 0, 0, 0, 0, 0),        # dancer
    26: ((120, 120, 100), 3, CELL, 0, 1, 0, 0, 0, 0, 0, 0),      # rubble
    27: ((255, 240, 200), 3, CELL, 0, 0, 1, 0, 0, 0, 0, 0),      # party floor
}

# Map characters: the stack of the cell, bottom first (' ' is nothing)
CELLS = {'#': [1], '.': [2], '~': [3], 'P': [3, 4], 'x': [2, 6], 'E': [2, 8], 'H': [2, 0],
         'B': [2, 11], 'b': [2, 12], 'k': [2, 19], 'D': [2, 20], 'S': [2, 18], 's': [2, 24],
         'p': [2, 16], 't': [2, 7], 'l': [2, 9], 'h': [10], '_': [27], '*': [27, 15], '+': [27, 25]}

# Layouts: rows, hero direction, switches (switch x, y, platform x, y),
# movers (x, y, frames a step, moving from the start, path points)
FIRST_STEP = (['#######',
               '#H.B.x#',
               '#.....#',
               '#....E#',
               '#######'], 4, [], [])
SLIDING = (['#########',
            '#H.....E#',
            '#.b....x#',
            '#..B....#',
            '#......x#',
            '#########'], 3, [], [])
LOCKED = (['##########',
           '#H..#....#',
           '#.k.D.B.x#',
           '#...#....#',
           '#E..######',
           '##########'], 3, [], [])
RIVER = (['##########',
          '#H.....S.#',
          '#........#',
          '#~~~P~~~~#',
          '#~~~~~~~~#',
          '#~~~~~~~~#',
          '#.xB....E#',
          '##########'], 4, [(7, 1, 4, 3)], [(4, 3, 8, False, [(4, 3), (4, 5)])])
SCORPION = (['##########',
             '#H.......#',
             '#...B....#',
             '#s.......#',
             '#...x....#',
             '#.......E#',
             '##########'], 4, [], [(1, 3, 6, True, [(1, 3), (8, 3)])])
TREASURE = (['##########',
             '#H.p.t.l.#',
             '#........#',
             '####h#####',
             '#..b....x#',
             '#E.......#',
             '##########'], 4, [], [])
PARTY = (['_________',
          '_*_____+_',
          '_________',
          '____H____',
          '_________',
          '_+_____*_',
          '_________'], 3, [],
         [(1, 1, 5, True, [(1, 1), (3, 1), (3, 2), (1, 2)]), (7, 1, 5, True, [(7, 1), (7, 2), (5, 2), (5, 1)]),
          (1, 5, 5, True, [(1, 5), (1, 4), (3, 4), (3, 5)]), (7, 5, 5, True, [(7, 5), (5, 5), (5, 4), (7, 4)])])

LEVELS = {1: ('the first step', 120, FIRST_STEP), 2: ('sliding sands', 120, SLIDING),
          3: ('the locked door', 150, LOCKED), 4: ('the river nile', 200, RIVER),
          5: ('the scorpion', 150, SCORPION), 6: ('pharaoh\'s treasure', 150, TREASURE),
          7: ('the sphinx', 110, FIRST_STEP), 8: ('desert wind', 110, SLIDING),
          9: ('the guarded gate', 140, LOCKED), 10: ('crossing over', 190, RIVER),
          11: ('sting in the sand', 140, SCORPION), 12: ('the gold room', 140, TREASURE),
          13: ('the pyramid', 100, FIRST_STEP), 14: ('the oasis', 100, SLIDING),
          15: ('the temple key', 130, LOCKED), 16: ('the ferry', 180, RIVER),
          17: ('the tomb', 130, SCORPION), 18: ('the hidden way', 130, TREASURE),
          19: ('the last gate', 120, LOCKED), 20: ('the pharaoh', 170, RIVER),
          99: ('party time', 999, PARTY)}


def game_data():
    images, game, anims, types = [], [], [], []
    for tid in sorted(TYPES):
        colour, style, size = TYPES[tid][:3]
        frames = 4 if style == 1 else 2 if style == 2 else 1
        first = len(images)
        for k in range(frames):
            images.append((png(size, size, shade(colour, k)), tid))
        if style == 3:
            source = first
        else:
            source = len(anims)
            anims.append(ints(frames, 4, 1 if style == 1 else 2, *range(first, first + frames)))
        flags = TYPES[tid][3:]
        if style == 1:
            flags = flags[:2]
        else:  # file order: walkable, climbable, group, layer, weight, jumpable, hidden
            col, solid, walk, group, layer, weight, jump, hidden = flags
            flags = (col, solid, walk, 0, group, layer, weight, jump, hidden)
        types.append(ints(style, source, 0, *flags))
    game.append(ints(len(images)))
    for data, tid in images:
        game.append(ints(len(data), tid))
    game.append(ints(len(anims)) + b''.join(anims) + ints(len(types)) + b''.join(types))
    write('images.dat', b''.join(data for data, _ in images))
    write('game.dat', b''.join(game))


def level(number, name, time, layout):
    rows, hero_dir, switches, movers = layout
    size = max(len(rows), max(len(r) for r in rows))
    rows = [r.ljust(size) for r in rows] + [' ' * size] * (size - len(rows))
    grid = [[CELLS.get(rows[y][x], []) for y in range(size)] for x in range(size)]
    find = [(x, y) for y in range(size) for x in range(size)]
    hero = [(x, y) for x, y in find if rows[y][x] == 'H']
    exits = [(x, y, 1) for x, y in find if rows[y][x] == 'E']
    crosses = [(x, y, 1) for x, y in find if rows[y][x] == 'x']
    starts = [(x, y, hero_dir) for x, y in hero] + [(x, y, 4) for x, y in find if rows[y][x] == 's']
    name = name.encode()
    out = [ints(size, time, 1000), struct.pack('>H', len(name)) + name]
    for x in range(size):
        for y in range(size):
            out.append(ints(len(grid[x][y]), *grid[x][y]))
    out.append(ints(hero[0][0], hero[0][1], 1))
    for points in (exits, crosses, starts):
        out.append(ints(len(points), *[v for p in points for v in p]))
    out.append(ints(len(switches)))
    for sx, sy, px, py in switches:
        out.append(ints(sx, sy, len(grid[sx][sy]) - 1, px, py, 5, 1))
    out.append(ints(len(movers)))
    for x, y, frames, moving, path in movers:
        out.append(ints(x, y, len(grid[x][y]) - 1, frames, 0, int(moving), 0, 0, len(path),
                        *[v for p in path for v in p]))
    write('map_%d.dat' % number, b''.join(out))


def main():
    os.makedirs(OUT, exist_ok=True)
    sizes = []
    for i, part in enumerate(EXT):
        data = png(*part) if part else b''
        if part:
            write('ext%d.dat' % i, data)
        sizes.append(len(data))
    write('extdescr.dat', ints(len(sizes), *sizes))
    game_data()
    for number, (name, time, layout) in LEVELS.items():
        level(number, name, time, layout)


main()
