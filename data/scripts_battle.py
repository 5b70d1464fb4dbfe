"""The chapter's battle (BATTLEDATA): the battle map 7000, the unit, chest and banner sprite sheets
with their placeholder images, and the battle script 9300 (method 0, flags 20), assembled with
asm.py.

Battle: the party (hero 0, ally 1) is deployed on the start cells; two soldiers (unit type 13) and
their captain (type 12) hold the fort; a chest (type 65) holds potions. Winning: every hostile unit
is defeated (trigger kind 3), or the hero reaches the gate cell (kind 5); losing: the hero falls
(kind 7 on the hero's unit id). Won: the end section starts the script of register 11; lost: the
fail section goes back to the title.
"""
from asm import *
import art
import lib

BATTLE = 9300
MAP = 7000            # battle map, name text 3082
COLS, ROWS = 15, 18
TILESET = 6100        # /img/6100.png: tile 0 floor, tile 1 wall
WALLS = [(x, 7) for x in range(4, 11) if x != 7] + [(2, 12), (12, 12)]
START = [(6, 15), (8, 15), (7, 16)]   # deployment cells (opcode 39)
GATE = (7, 1)                          # the hero on this cell wins the battle (trigger kind 5)

R = [var('r%d' % i) for i in range(40)]
NEXT = R[11]
HERO_ID = var('battle_hero')           # unique id of the hero on the map (trigger kind 7)


def _unit_sheet(sheet_id, image):
    """A unit: sequence 0 the 16x16 image; animation 4*state+direction (direction 0 up, 1 down,
    2 left, 3 right). State 1 walks one cell in four 4-pixel steps (the walk moves the sprite 16 px
    per loop, which is how Entity ends a step); the others show the unit still for a few ticks."""
    steps = [(0, -4), (0, 4), (-4, 0), (4, 0)]
    anims = []
    for state in range(10):
        for d in range(4):
            if state == 1:
                anims.append((0, [(steps[d][0], steps[d][1], 0, 0)] * 4))
            else:
                anims.append((0, [(0, 0, 0, 0)] * 4))
    lib.sheet(sheet_id, [image], [(0, 0, 16, 16, 0)], [((0, 0, 16, 16), [(0, 0, 0)])], anims)


def _chest_sheet(sheet_id, image):
    """A chest: animation 0 sealed (the whole image), 1 opened (its lower half)."""
    lib.sheet(sheet_id, [image], [(0, 0, 16, 16, 0), (0, 8, 16, 8, 0)],
              [((0, 0, 16, 16), [(0, 0, 0)]), ((0, 8, 16, 8), [(0, 8, 1)])],
              [(0, [(0, 0, 0, 0)]), (0, [(0, 0, 1, 0)])])


def _map():
    """MapRenderer.loadMap's format: 20 skipped bytes, cols, rows, 1 skipped, tileset count,
    layer count, 1 spare, per tileset s16 id + 2 spare, tile count, basic count, kinds, ids, cells
    (one layer), collision bits (LSB first, 1 = blocked)."""
    cells = bytearray(COLS * ROWS)
    for x, y in WALLS:
        cells[y * COLS + x] = 1
    bits = bytearray((COLS * ROWS + 7) // 8)
    for i, c in enumerate(cells):
        if c:
            bits[i // 8] |= 1 << (i % 8)
    out = bytes(20) + u8(COLS, ROWS, 0, 1, 1, 0) + u16(TILESET) + bytes(2)
    out += u8(2, 2) + u8(0, 0) + u8(0, 1) + bytes(cells) + bytes(bits)
    lib.write(MAP, out)


def _extend_5900():
    """Sheet 5900 (FRONTDATA's help cursor is its frame, sequence and animation 0): the battle adds
    the status-panel icons (sequences 0-2), the damage labels (7-10), the command menu's entries
    (11-20: entry i at 11+2i, highlighted one more) and icon frames (8-10, boxes 17 and 19), and
    the cursor styles of the target cursor (animations 1 and 3)."""
    images, frames, seqs, anims = art.SHEETS[5900]
    images = images + [1036]
    icon = len(images) - 1
    frames = frames + [(0, 0, 8, 8, 0)] * (11 - len(frames)) + [(0, 0, 20, 20, icon), (0, 0, 24, 24, icon)]
    plain, big = len(frames) - 2, len(frames) - 1
    dot = ((0, 0, 8, 8), [(0, 0, 0)])
    seqs = list(seqs) + [dot] * (25 - len(seqs))
    seqs[2] = dot
    for i in range(5):
        seqs[11 + 2 * i] = ((-10, -22, 20, 20), [(-10, -22, plain)])
        seqs[12 + 2 * i] = ((-12, -24, 24, 24), [(-12, -24, big)])
    anims = list(anims) + [(0, [(0, 0, 0, 3)])] * (4 - len(anims))
    art.SHEETS[5900] = (images, frames, seqs, anims)


def make():
    _map()
    lib.png('6100.png', 32, 16, (70, 120, 60))
    lib.png('1901.png', 16, 16, (60, 90, 220))
    lib.png('1902.png', 16, 16, (210, 50, 40))
    lib.png('1903.png', 16, 16, (160, 110, 40))
    lib.png('1036.png', 24, 24, (200, 200, 200))
    lib.png('1037.png', 160, 40, (230, 190, 40))
    lib.png('1038.png', 160, 40, (120, 20, 20))
    _unit_sheet(5920, 1901)
    _unit_sheet(5921, 1902)
    _chest_sheet(5922, 1903)
    # 5912: the result banner (MessageBox): animation 0 defeat, 1 victory, shown centred
    lib.sheet(5912, [1038, 1037], [(0, 0, 160, 40, 0), (0, 0, 160, 40, 1)],
              [((-80, -20, 160, 40), [(-80, -20, 0)]), ((-80, -20, 160, 40), [(-80, -20, 1)])],
              [(0, [(0, 0, 0, 8)]), (0, [(0, 0, 1, 8)])])
