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
# which anyone wears; category 1: potion, fruit, speed boots
STOCK = [10, 20, 65, 82, 113, 119, 97]
# ITEMSDATA: (flag var, cost item, cost count, reward item, reward count, text id once redeemed,
# name text id, percent shown, description text id): 2 potions for 1 high potion
ORDERS = [(var('order0'), 113, 2, 114, 1, 4532, 4530, 100, 4531)]

HERO, ALLY = 0, 1     # GameDataTables.unitTable rows (portraits)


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
    and sheet 5903 (MapScreen2, InputState): sequence 0 the goal marker, 1 an active node, 2 a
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


def make():
    world_art()
    # 9010: binds every register to its variable (GameState2.startGame runs it first)
    script(9010, [Method(0, block(*[bind(i, R[i]) for i in range(40)]))])

    # 9400: the opening scene
    script(9400, [Method(19, [Label('start'), block(
        setv(CHAP, CHAPTER),
        cmd(0x3C, HERO), cmd(0x3C, ALLY),  # ITEMSDATA: the party joins (unit types 0, 1)
        say(HERO, 4500),
        say(ALLY, 4501),
        cmd(0x65, 0, text(4502), text(4503), text(None), text(None), text(None)),
        free(25), store(var('choice')),
        if_([var('choice'), 0, '=='], say(ALLY, 4504), say(ALLY, 4505)),
        skippable(say(HERO, 4506), say(ALLY, 4507)),
        cmd(0x71),
        goto(9200 + TOWN))], start='start')])

    # 9249: the town; its action opens the shop
    orders = [[cmd(111, 0, text(n), p, text(d)), cmd(112, u16(f.address), ci, cc, ri, rc, text(t))]
              for f, ci, cc, ri, rc, t, n, p, d in ORDERS]
    saved = var('checkpoint')  # the first arrival at the town saves the chapter checkpoint
    script(9200 + TOWN, [world(TOWN, [if_([saved, 0, '=='], block(setv(saved, 1), free(40)))],
                        [action(3, i) for i in STOCK] + orders + [action(4)])])
    # 9250: the village; a line on arrival, another as its action
    script(9200 + VILLAGE, [world(VILLAGE, [say(ALLY, 4510), cmd(0x64)], [say(HERO, 4511), cmd(0x64)])])  # 0x64 closes the box

    # 9211: the ending (register 11 after the move to the fort): the game is finished (free 41)
    script(9200 + FORT, [Method(19, [Label('start'), block(
        say(HERO, 4520),
        say(ALLY, 4521),
        free(41, 0))], start='start')])
