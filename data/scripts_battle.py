"""The chapter's battle (BATTLEDATA): the battle map 7000, the unit, chest and banner sprite sheets
with their placeholder images, and the battle script 9331 (method 0, flags 20), assembled with
asm.py.

Battle: two guards (unit types 8, 9) join the party and stand on their own cells, so that the
hero and the knight fill the party (4 deployed); three soldiers (unit type 12) and two captains
(13) hold the fort; chests (type 65) hold potions and gold, a locked chest (66) a high potion.
Winning: every hostile unit is defeated (trigger kind 3), or the hero reaches the gate cell (kind
1: method 4, command 108); losing: the hero's fall (kind 7 on unit type 0: method 8, command
107), the knight's (kind 0: method 5) or the whole party's (kind 2). Mid-battle events (methods 1-7,
trigger action 0): a captain attacked by the party calls reinforcements (kind 6: a group, 114/115)
and the camera shows them (camera and effect commands); the first captain falling is told (kind
0), the last sends the group off (kind 7: 119); the knight on the shrine cell changes class (kind
1: 57 mode 2) and learns to open locked chests (skill 63); a party unit inside the wall is told
(kind 5), and there the hero's squire (unit type 14) breaks out of the jail as his follower and
the jailer (39) gives up and leaves (Gamestate 0x29-0x36, method 7); the last captain's fall sends
the soldiers off the map (0x29); at the gate every hostile unit falls (0x33). Won: the end section
starts the script of register 11; lost: the fail section shows the defeat banner (the hero's and
the knight's falls are told first, in their methods).
"""
from asm import *
import art
import lib

BATTLE = 9331         # stage 7 of chapter 12 on the save slot (scripts_story)
MAP = 7000            # battle map, name text 3082
COLS, ROWS = 15, 26   # rows 18-25: open ground behind the start cells, room for the camera
TILESET = 6100        # /img/6100.png: tile 0 floor, tile 1 wall
WALLS = [(x, 7) for x in range(4, 11) if x != 7] + [(2, 12), (12, 12)]
START = [(6, 15), (8, 15), (7, 16)]   # deployment cells (opcode 39)
GATE = (7, 1)                          # the hero on this cell wins the battle (trigger kind 1)
CAPTAINS = [(4, 11), (11, 3)]          # unit type 13
GUARDS = [(8, (1, 17)), (9, (13, 17))]  # unit type, cell (Gamestate 0x31)
SHRINE = (12, 15)                      # the knight on this cell changes class to unit type 4
GROUP = (7, 9)                         # the reinforcements' group (114), tag 1, below the wall's gap
BANNER = 67                            # object type placed by 58 and taken away by 59
SQUIRE, JAILER = 14, 39                # unit types of the wall's event (method 7)
JAIL = (2, 1)                          # the jailer's cell, the squire's left of it
HIDDEN = (5, 15)                       # the hidden chest (unit type 63), next to the hero's start
FLASH = 5925                           # the sheet of the flash that 0x35 plays on the jailer


def _unit_sheet(sheet_id, image):
    """A unit: sequence 0 the 16x16 image on its cell (a unit stands at 8, 10 in its cell);
    animation 4*state+direction (direction 0 up, 1 down, 2 left, 3 right). State 1 walks one cell
    in four 4-pixel steps (the walk moves the sprite 16 px per loop, which is how Entity ends a
    step); state 2 is an action (skills' animation 8); the others show the unit still."""
    steps = [(0, -4), (0, 4), (-4, 0), (4, 0)]
    anims = []
    for state in range(10):
        for d in range(4):
            flags = 255 if d else 0   # 255: the variant of the animation before it for direction d
            if state == 1:
                anims.append((flags, [(steps[d][0], steps[d][1], 0, 0)] * 4))
            elif state == 2:
                # the action (skill column 13: 8): its first entry lands the hit on the targets
                # (the unit's action lasts while the hit's numbers float, ObjectManager.isIdle)
                anims.append((flags, [(0, 0, 0, 0, [(2, 3, 0, 0)])] + [(0, 0, 0, 0)] * 3))
            else:
                anims.append((flags, [(0, 0, 0, 0)] * 4))
    lib.sheet(sheet_id, [image], [(0, 0, 16, 16, 0)], [((-8, -10, 16, 16), [(-8, -10, 0)])], anims)


def _chest_sheet(sheet_id, image):
    """A chest: animation 0 sealed (the whole image), 1 opened (its lower half)."""
    lib.sheet(sheet_id, [image], [(0, 0, 16, 16, 0), (0, 8, 16, 8, 0)],
              [((-8, -10, 16, 16), [(-8, -10, 0)]), ((-8, -2, 16, 8), [(-8, -2, 1)])],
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


def _tileset():
    """/img/6100.png: two flat 16x16 tiles, floor (green) and wall (grey)."""
    lib.png('6100.png', 32, 16, row=bytes((70, 120, 60)) * 16 + bytes((110, 110, 110)) * 16)


def extend_art():
    """Sheet 5900 (FRONTDATA's help cursor is its frame, sequence and animation 0): the battle adds
    the status-panel icons (sequences 0-2), the damage labels (7-10), the command menu's entries
    (11-20: entry i at 11+2i, highlighted one more) and icon frames (8-10, boxes 17 and 19), and
    the cursor styles of the target cursor (animations 1 and 3); and sheet 5999."""
    images, frames, seqs, anims = art.SHEETS[5900]
    images = images + [1036]
    icon = len(images) - 1
    frames = frames + [(0, 0, 8, 8, 0)] * (11 - len(frames))
    frames += [(0, 0, 20, 20, icon), (0, 0, 24, 24, icon)]
    plain, big = len(frames) - 2, len(frames) - 1
    dot = ((0, 0, 8, 8), [(0, 0, 0)])
    seqs = list(seqs) + [dot] * (25 - len(seqs))
    seqs[2] = dot
    # entries 0 and 3 stand at the bar's left end, 1 and 4 at its right end, 2 in its middle
    for i, dx in enumerate((2, -22, -10, 26, -46)):
        seqs[11 + 2 * i] = ((dx, -22, 20, 20), [(dx, -22, plain)])
        seqs[12 + 2 * i] = ((dx - 2, -24, 24, 24), [(dx - 2, -24, big)])
    anims = list(anims) + [(0, [(0, 0, 0, 3)])] * (4 - len(anims))
    art.SHEETS[5900] = (images, frames, seqs, anims)
    # 5999 (Entity.sharedScene): every unit draws its sequence 0 (Entity.layer) under itself: a
    # shadow
    art.SHEETS[5999] = ([1041], [(0, 0, 14, 4, 0)], [((-7, 2, 14, 4), [(-7, 2, 0)])], [])


def make():
    _map()
    script_battle()
    _tileset()
    lib.png('1901.png', 16, 16, (60, 90, 220))
    lib.png('1902.png', 16, 16, (210, 50, 40))
    lib.png('1903.png', 16, 16, (160, 110, 40))
    lib.png('1036.png', 24, 24, (200, 200, 200))
    lib.png('1041.png', 14, 4, (30, 30, 30))
    lib.png('1003.png', 16, 16, (0, 0, 0))         # MapScreen's backdrop (loaded, not drawn)
    lib.png('1042.png', 109, 13, (90, 90, 140))    # ListPage: a row's bar
    lib.png('1037.png', 160, 40, (230, 190, 40))
    lib.png('1038.png', 160, 40, (120, 20, 20))
    _unit_sheet(5920, 1901)
    _unit_sheet(5921, 1902)
    _chest_sheet(5922, 1903)
    lib.png('1904.png', 16, 16, (90, 60, 20))      # the locked chest
    lib.png('1905.png', 16, 16, (240, 240, 240))   # the banner
    _chest_sheet(5923, 1904)
    _chest_sheet(5924, 1905)
    # 5926: the hidden chest (unit type 63), a unit drawn in the transparent colour key
    lib.png('1907.png', 16, 16, (255, 0, 255))
    _unit_sheet(5926, 1907)
    # 5925: a flash (0x35), one 24x24 image shown for a moment over a unit
    lib.png('1906.png', 24, 24, (250, 240, 120))
    lib.sheet(FLASH, [1906], [(0, 0, 24, 24, 0)], [((-12, -14, 24, 24), [(-12, -14, 0)])],
              [(0, [(0, 0, 0, 8), (0, 0, 0, 8)])])
    # 5912: the result banner (OutcomeBanner): animation 0 defeat, 1 victory, shown centred
    lib.sheet(5912, [1038, 1037], [(0, 0, 160, 40, 0), (0, 0, 160, 40, 1)],
              [((-80, -20, 160, 40), [(-80, -20, 0)]), ((-80, -20, 160, 40), [(-80, -20, 1)])],
              [(0, [(0, 0, 0, 8)]), (0, [(0, 0, 1, 8)])])


def say(who, text_id):
    """One line of dialogue (0x61: speaker's unitTable row, side (-1: the row's own), text),
    then the box is closed (0x64) so that it does not stay over the map."""
    return [cmd(0x61, who, -1, text(text_id)), cmd(0x64)]


def trigger(kind, key, min_x, min_y, max_x, max_y, act):
    """104: a battle trigger (BattleTrigger); act 1 loses the battle, 2 wins it."""
    return cmd(104, kind, key, min_x, min_y, max_x, max_y, act, 0, 0, 0)


def event(kind, key, min_x, min_y, max_x, max_y, method):
    """104 with action 0: the trigger runs a method of this script (raw u16 script id, method,
    offset 0)."""
    return cmd(104, kind, key, min_x, min_y, max_x, max_y, 0, u16(BATTLE, method, 0))


CAP = var('captain')     # the unique id of the first captain (opcode 40's result)


def _events():
    """Methods 1-8 of 9331, run by the triggers of action 0 (MapScreen.fireTrigger)."""
    end = block(say(1, 4541), free(35))
    fail = block(cmd(129))
    # the group called; then the camera goes over the gate, the group and back along a path, and
    # the captain steps back
    reinforce = [say(13, 4700), cmd(55, CAP), cmd(114, 1, GROUP[0], GROUP[1]),
                 cmd(115, 5, 12, 1), cmd(115, 5, 12, 1), cmd(58, BANNER, GROUP[0] + 1, GROUP[1]),
                 cmd(89, 4), cmd(86, GATE[0], GATE[1]), cmd(88, GROUP[0], GROUP[1]), cmd(87, CAP),
                 cmd(56, CAP), cmd(43, CAP, 0, 1), cmd(44, CAP, 0), cmd(45, CAP, 0),
                 cmd(120, GATE[0], GATE[1]), cmd(120, START[0][0], START[0][1]), cmd(121), cmd(89, 8)]
    first = [say(13, 4702)]
    # the last captain fallen: the group is sent off, and the soldiers leave the map (0x29)
    last = [cmd(119, 1), cmd(59, BANNER, 0), say(13, 4703), cmd(0x29, 12)]
    # the gate taken: every unit hostile to the party falls (0x33, filter -2), then the win
    gate = [say(0, 4705), cmd(0x33, -2), cmd(108)]
    knight = [say(0, 4704), cmd(107)]
    hero = [say(1, 4542), cmd(107)]
    shrine = [free(36, 1, 63, 1), cmd(57, SHRINE[0], SHRINE[1], SHRINE[0], SHRINE[1], 2, 4), say(1, 4706)]
    # inside the wall, the camera on the jail in the fort's corner (86): a jailer appears (0x36
    # spawns unit type 39); the squire (type 14, side 3) comes out of the cell as the hero's
    # follower (0x32) and sides 1 and 3 become allies (0x2f); he steps below the jailer (0x36
    # places him), turns up (0x2e) and acts his skill 118 (0x34); a flash on the jailer (0x35:
    # sheet 5925, animation 0), who gives up (0x30: side 0, no longer an enemy) and leaves the
    # map (0x29); the squire's group is set (0x2a)
    inside = [say(1, 4708), cmd(86, JAIL[0], JAIL[1] + 1), cmd(0x36, JAILER, JAIL[0], JAIL[1]),
              cmd(0x32, SQUIRE, 0, JAIL[0] - 1, JAIL[1]), cmd(0x2f, 1, 3, 1), cmd(0x2f, 3, 1, 1),
              say(SQUIRE, 4750), cmd(0x36, SQUIRE, JAIL[0], JAIL[1] + 1), cmd(0x2e, SQUIRE, 0),
              cmd(0x34, SQUIRE, 118), cmd(0x35, JAILER, FLASH, 0), cmd(0x30, JAILER, 0),
              say(JAILER, 4751), cmd(0x29, JAILER), cmd(0x2a, SQUIRE, 1)]
    methods = []
    for body in (reinforce, first, last, gate, knight, shrine, inside, hero):
        # the gate's end section (after 108) starts with 130, the victory banner's phase, which
        # MapScreen's phase 39 enters again right after it
        code = [block(*body), Label('end'), block(cmd(130), *end[1]) if body is gate else end,
                Label('fail'), fail]
        methods.append(Method(20, code, end='end', fail='fail'))
    return methods


def script_battle():
    """9331 method 0 (flags 20, MapScreen): init loads the map; start places the start cells,
    the enemies (opcode 40: type, level, x, y, control 5 = the unit type's), the chest (123:
    type 65, item, count, x, y) and the triggers, then shows the objectives (free 34); end (won)
    goes on with the script of register 11; fail (lost) shows the defeat banner (129)."""
    start = [cmd(39, x, y) for x, y in START]
    # the guards join the party (0x3C) and stand on their cells (0x31)
    start += [cmd(0x3C, t) for t, _ in GUARDS] + [cmd(0x31, t, x, y) for t, (x, y) in GUARDS]
    start += [cmd(40, 12, 1, 6, 11, 5), cmd(40, 12, 1, 10, 10, 5), cmd(40, 12, 1, 7, 4, 5)]
    start += [cmd(40, 13, 1, CAPTAINS[0][0], CAPTAINS[0][1], 5), store(CAP),
              cmd(40, 13, 1, CAPTAINS[1][0], CAPTAINS[1][1], 5)]
    # chests: potions, gold (item 140), and a high potion locked (type 66: skill 63 opens it)
    start += [cmd(123, 65, 113, 2, 3, 13), cmd(123, 65, 140, 1, 10, 16), cmd(123, 66, 114, 1, 12, 14)]
    # a hidden chest (type 63, a unit: item and count unused) left of the hero's start cell, that
    # item 135 finds (its loot: table 29094 row 2)
    start += [cmd(123, 63, 0, 0, HIDDEN[0], HIDDEN[1])]
    start += [trigger(3, 0, 0, 0, 0, 0, 2),
              # kind 2 (no living unit is allied with the party): the whole party has fallen
              trigger(2, 0, 0, 0, 0, 0, 1),
              # kind 1 (the acting unit's type on a cell in minX..maxX, minY..maxY): the hero on
              # the gate; the knight on the shrine
              event(1, 0, GATE[0], GATE[1], GATE[0], GATE[1], 4),
              event(1, 1, SHRINE[0], SHRINE[1], SHRINE[0], SHRINE[1], 6),
              # kind 7 (the first unit of this type that the list holds has fallen; a fallen unit
              # leaves the list once its death sequence ends): the hero; the last captain
              event(7, 0, 0, 0, 0, 0, 8),
              event(7, 13, 0, 0, 0, 0, 3),
              # kind 0 (a unit of this type fell): a captain; the knight (before and after his
              # class change)
              event(0, 13, 0, 0, 0, 0, 2),
              event(0, 1, 0, 0, 0, 0, 5),
              event(0, 4, 0, 0, 0, 0, 5),
              # kind 6 (a unit of type key attacked by a unit of type minX; -1: any party unit)
              event(6, 13, -1, 0, 0, 0, 1),
              # kind 5 (a party unit's cell: x from key to minY, y from minX to maxX): inside the
              # wall, on row 6
              event(5, 4, 6, 10, 6, 0, 7)]
    start += [say(0, 4540), say(0, 4707), free(34, text(3280), text(4701))]
    code = [Label('init'), u8(4), cmd(3, MAP), u8(5),
            Label('start'), block(*start),
            Label('end'), block(say(1, 4541), free(35)),
            Label('fail'), block(cmd(129))]
    script(BATTLE, [Method(20, code, init='init', start='start', end='end', fail='fail')] + _events())
