"""The chapter's story scripts (assembled with asm.py): the register bindings 9010, the opening
scene 9400, the world-map locations 9249/9250 and the ending 9211.

Chapter flow: new game -> 9010 (registers) -> 9400 opening (dialogue, choice, skippable part,
title card) -> 9249 world map at the town (49; the first arrival saves the checkpoint): the town
action opens the shop; moving to the village (50) runs 9250; moving to the fort (11, the
chapter's goal) starts the battle 9331 -> 9211 ending (game finished, second mode unlocked).

Ids and the save slot's stage number (SaveSlotMenu): a world-map save before the first battle
has chapter 0 and shows script id - 9200 - 48 (town 1, village 2); the battle saves chapter 12
and shows battle id - 9300 - 31 + 7; the ending's save (99) shows 12.
"""
from asm import *
import lib

CHAPTER = 12          # row of GameData.areaTable (7 days, goal location 11: the fort)
TOWN, VILLAGE, FORT = 49, 50, 11  # locations (GameDataTables.locationTable); script 9200 + id
WORLD_MAP = 7010      # map file of the world map (tilemap below), name text 3092
R = [var('r%d' % i) for i in range(40)]  # registers 0-39 (9010 binds them)
CHAP = R[1]
# ITEMSDATA: stock category 0 (item column 3 = 0): rapier (kind 1: the prince's skill 10),
# trainee sword (kind 2: both have skill 11), knight's shield (kind 11) and vest (kind 13),
# which anyone wears; category 1: potion, fruit, speed boots, fairy bracelet (200 HP on a rest)
STOCK = [10, 20, 65, 82, 113, 119, 97, 106]
# ITEMSDATA: (flag var, cost item, cost count, reward item, reward count, text id once redeemed,
# name text id, percent shown, description text id): 2 potions for 1 high potion
ORDERS = [(var('order0'), 113, 2, 114, 1, 4532, 4530, 100, 4531)]

HERO, ALLY = 0, 1     # GameDataTables.unitTable rows (portraits)
FOREST = 51           # a location that the village's first visit reveals (command 134)
ROAD_MAP = 7011       # the opening's road (30x20 tiles), wider than the screen: the camera pans it
KEY = 146             # the key item: given in the village, used at the town


def say(who, text_id):
    """One line of dialogue (0x61): speaker's unitTable row, side of the portrait, text."""
    return cmd(0x61, who, 2 if who == HERO else 3, text(text_id))


def world(location, start, end):
    """A world-map method at a location: loads the map, places the nodes (135), then start;
    end is the town action."""
    return Method(21, [Label('init'), u8(4), cmd(3, WORLD_MAP), u8(5),
                       Label('start'), block(cmd(135, CHAPTER, location), *start),
                       Label('end'), block(*end)], init='init', start='start', end='end')


def world_art():
    """The world map 7010 (15x18 tiles of one placeholder tile, in MapRenderer.loadMap's format)
    and sheet 5903 (WorldMapScreen, WorldMapNode): sequence 0 the goal marker, 1 an active node, 2 a
    node, 3 the menu cursor, 5-7 the panel's number boxes, 8-11 the four menu entries (move, town
    action, party, pass a day), 12 the current location; animation 0 an active node blinking."""
    cols, rows = 15, 18
    lib.png('6110.png', 16, 16, (60, 110, 150))
    lib.write(WORLD_MAP, bytes(20) + u8(cols, rows, 0, 1, 1, 0) + u16(6110) + bytes(2)
              + u8(1, 1, 0, 0) + bytes(cols * rows) + bytes((cols * rows + 7) // 8))
    for code, rgb in ((4105, (220, 40, 40)), (4106, (240, 220, 40)), (4107, (255, 255, 255)), (4108, (40, 60, 220))):
        lib.png('%d.png' % code, 16, 16, rgb)
    frames = [(0, 0, 16, 16, 0), (0, 0, 12, 12, 1), (0, 0, 12, 12, 2), (0, 0, 8, 8, 2), (0, 0, 16, 16, 3), (0, 0, 4, 4, 2)]
    seqs = [((-8, -8, 16, 16), [(-8, -8, 0)]), ((-6, -6, 12, 12), [(-6, -6, 1)]),
            ((-6, -6, 12, 12), [(-6, -6, 2)]), ((0, 0, 8, 8), [(-4, -9, 3)]), ((0, 0, 0, 0), []),
            ((-100, 4, 40, 14), []), ((-40, 4, 40, 14), []), ((40, 4, 60, 14), [])]
    seqs += [((-120 + 60 * i, 22, 60, 14), [(-92 + 60 * i, 27, 5)]) for i in range(4)]
    seqs += [((-8, -8, 16, 16), [(-8, -8, 4)])]
    blink = (0, [(0, 0, 1, 3), (0, 0, 2, 3)])
    lib.sheet(5903, [4105, 4106, 4107, 4108], frames, seqs, [blink] * 3)


def stage_art():
    """The opening's staged part: the road map 7011 (tiles of 6100, every fourth column a wall
    tile, so that a pan shows), its pictures 6120 (shown centred, command 94) and 6121 (placed,
    free 17), and the caption sheet 5910 (free 2: the caption's sprite draws nothing itself)."""
    cols, rows = 30, 20
    cells = bytes(1 if x % 4 == 0 else 0 for y in range(rows) for x in range(cols))
    lib.write(ROAD_MAP, bytes(20) + u8(cols, rows, 0, 1, 1, 0) + u16(6100) + bytes(2)
              + u8(2, 2, 0, 0, 0, 1) + cells + bytes((cols * rows + 7) // 8))
    lib.png('6120.png', 160, 100, (90, 60, 120))
    lib.png('6121.png', 40, 40, (230, 230, 230))
    lib.sheet(5910, [6121], [(0, 0, 1, 1, 0)], [((0, 0, 0, 0), [])], [])


def staged():
    """The opening's staged part (ScriptScene): sprites 0 and 1 are the hero and the knight
    (sheet 5920: animation 4*state+direction, 4-7 walk 16 px up, down, left, right), sprite 2 a
    caption; positions are on the screen (the map's scroll taken off), the sprites' clip is
    x 32-208, y 53-205."""
    return [
        free(5, 3),                              # three sprite slots
        free(21, ROAD_MAP, 0, 0),                # the road, seen from its left end
        free(1, HERO, 0, 100, 150, 1),           # the hero, standing
        free(23, ALLY, 1, 80, 150, 1),           # the knight, not yet animated...
        free(13, 1, 1, 80, 150, 0),              # ...then shown at 80,150
        free(2, text(4600), 2, 80, 60, 1),       # caption sprite: the place's name
        free(26, HERO, 16, 250),                 # the hero's portrait marked on the map
        free(33, 1, 10, 0),                      # bands open (fade in)
        free(22, 4, 0, 160, 0), cmd(0x7A, 1),    # the camera pans right to 160 (7A: wait for it)...
        free(22, -4, 0, 0, 0), cmd(0x7A, 1),     # ...and back
        free(24, 40, 0, 0), free(24, 120, 100, 1),  # view set, then centred (clamped to 0,0)
        # moves: free 13 starts a walk (animation 7 right, 6 left) where the sprite stands, and the
        # walk's steps after the first carry it 12 px
        free(13, 0, 7, 100, 150, 0), free(3, 0, 112, 150, 0),  # the hero walks right (no wait)...
        free(13, 1, 7, 80, 150, 0), free(31, 1, 92, 150, 0),   # ...with the knight (waits for both)
        free(13, 0, 6, 112, 150, 0), free(19, 0, 6, 100, 0), cmd(0x7A, 1),  # the hero walks back
        free(20, 1, 92, 150),                    # the knight's target kept
        free(14, 1, 6, 0, 16, 1),                # the knight walks 16 px left
        free(18, 0, 0),                          # the hero plays his still animation out
        free(12, 1, 0), cmd(0x7A, 5), free(12, 1, 1),  # the knight hidden 5 ticks, shown again
        free(30, 0, 2, 0, 10),                   # the hero fades out...
        free(30, 0, 1, 100, 10),                 # ...and in
        free(7, 0, 10, 0, bytes(2), text(4601)), # a centred caption (40 ticks)
        free(7, 1, 10, 0, bytes(2), text(4602)), # a typed caption
        free(27), free(10),                      # map and sprites gone
        cmd(94, 6120), free(17, 6121, 20, 20),   # a picture, with a second one on it
        cmd(0x7A, 20), free(16), free(15),
        cmd(102, 0, 20, text(4603)), cmd(102, 20, 40, text(4604)), free(9),  # timed captions
        free(6, 0, 10, 0), free(6, 1, 10, 0),    # fade to black and back
        free(32, 2, 1, 6, 0xFFFFFF),             # a white flash
        free(4, 0), free(8, 0, 0), free(11), free(100), free(28),  # no visible effect
        cmd(0x7C, 0, 0, 0), cmd(0x7E), cmd(0x60), free(0),
    ]


def make():
    world_art()
    stage_art()
    # 9010: binds every register to its variable (GameSession.startGame runs it first, from
    # offset 0, and free 43 there removes the slot's save and checkpoint of an earlier game before
    # the new game's first save); from offset 1 (the inner block) the world map's command 136 runs it on a later
    # arrival at a location (the location id in local 0): a line, once the registers are bound
    bound = var('bound')
    script(9010, [Method(0, block(block(if_([bound, 0, '!='], block(say(ALLY, 4510), cmd(0x64)))), free(43),
                                  *([bind(i, R[i]) for i in range(40)] + [setv(bound, 1)])))])

    # 9400: the opening scene
    script(9400, [Method(19, [Label('start'), block(
        setv(CHAP, CHAPTER),
        cmd(0x3C, HERO), cmd(0x3C, ALLY),  # ITEMSDATA: the party joins (unit types 0, 1)
        staged(),
        say(HERO, 4500),
        say(ALLY, 4501),
        cmd(0x65, 0, text(4502), text(4503), text(None), text(None), text(None)),
        free(25), store(var('choice')),
        if_([var('choice'), 0, '=='], say(ALLY, 4504), say(ALLY, 4505)),
        skippable(say(HERO, 4506), cmd(0x7D), say(ALLY, 4507)),  # 7D: no message inside a skippable part
        cmd(0x71),
        goto(9200 + TOWN))], start='start')])

    # 9249: the town; its action opens the shop
    orders = [[cmd(111, 0, text(n), p, text(d)), cmd(112, u16(f.address), ci, cc, ri, rc, text(t))]
              for f, ci, cc, ri, rc, t, n, p, d in ORDERS]
    saved = var('checkpoint')  # the first arrival at the town saves the chapter checkpoint
    # with the village's key (0x8B counts it) the town's store opens: the key is taken (0x8C) and
    # what no shop sells is given (6D action 6, 0x8D): sets 174 (4 x 147, 4 x 148) and 176
    # (3 x 136, 2 chests 143), 145 (ten more days), 132, 135, 121, the chests 142 and 144 and the
    # crown 108 (40 MP on a rest);
    # 137 marks the town visited (its node no longer blinks)
    keys = var('keys')
    store_room = [cmd(0x8B, KEY), store(keys), if_([keys, 0, '>'], block(
        say(HERO, 4620), cmd(0x64), cmd(0x8C, KEY, 1), action(6, 174, 1), action(6, 176, 1),
        action(6, 145, 1), cmd(0x8D, 132, 1), cmd(0x8D, 135, 1), cmd(0x8D, 121, 2),
        cmd(0x8D, 142, 1), cmd(0x8D, 144, 1), cmd(0x8D, 108, 1), free(38, text(4621))))]
    script(9200 + TOWN, [world(TOWN, [if_([saved, 0, '=='], block(setv(saved, 1), free(40)))] + store_room
                        + [cmd(137, TOWN)],
                        [action(3, i) for i in STOCK] + orders + [action(4)])])
    # 9250: the village; the first arrival (136) plays the scene of table 29109's column 3 (9401),
    # later ones 9010's line; once seen, the village shows the way to the forest (134)
    forest = var('forest')
    script(9200 + VILLAGE, [world(VILLAGE, [if_([forest, 0, '!='], cmd(134, FOREST, u16(9200 + FOREST), u16(0))),
                                            cmd(136, CHAPTER, VILLAGE)],
                                  [say(HERO, 4511), cmd(0x64)])])  # 0x64 closes the box
    # 9401: the village's first visit: the key, a member leaving and joining, the reserve
    script(9401, [Method(19, [Label('start'), block(
        say(ALLY, 4610),
        cmd(0x8D, KEY, 1), free(38, text(4611)),     # the key given, and a message
        say(HERO, 4612), cmd(0x63, text(4613)),      # 63: the line goes on in the same box
        free(37, 20, 20),                            # the box closed, 20 ticks, 20 more before the next line
        say(ALLY, 4614), cmd(0x3D, ALLY),            # the knight leaves the party...
        say(HERO, 4615), cmd(0x3C, ALLY),            # ...and joins again
        say(ALLY, 4616), cmd(0x3F, ALLY), cmd(0x3E, ALLY),  # to the reserve and back
        action(7, ALLY, 0), action(7, ALLY, 1),      # the same through 6D action 7
        free(36, HERO, 3, 1), cmd(0x8A, text(4617)), # the hero learns skill 3 (a message)
        cmd(0x8E, text(4618)), free(42, text(4619)), # kept in the save only
        setv(forest, 1),
        goto(9200 + VILLAGE))], start='start')])
    # 9251: the forest (a dead end): its node (132) and the way back to the village (133)
    script(9200 + FOREST, [Method(21, [Label('init'), u8(4), cmd(3, WORLD_MAP), u8(5),
                                       Label('start'), block(cmd(132, FOREST), cmd(133, VILLAGE, u16(9200 + VILLAGE), u16(0)),
                                                             say(HERO, 4622), cmd(0x64)),
                                       Label('end'), block(say(HERO, 4623), cmd(0x64))],
                                init='init', start='start', end='end')])

    # 9211: the ending (register 11 after the move to the fort): the next game's bonus in the
    # second mode (free 44: item 149, one more deploy slot, and 3 potions), then the game is
    # finished (free 41)
    script(9200 + FORT, [Method(19, [Label('start'), block(
        say(HERO, 4520),
        say(ALLY, 4521),
        free(44, 1, 149, 1), free(44, 1, 113, 3),
        free(41, 0))], start='start')])
