"""The chapter's story scripts (assembled with asm.py): the register bindings 9010, the opening
scene 9400, the world-map locations 9201/9203 and the ending 9202.

For BATTLEDATA: write the battle as script BATTLE (9300), method 0 (flags 20); the world map
starts it when the player moves to location 2, with register 11 = 9202 (the ending scene).
When the battle is won, its end section goes on with free(35) (start the script of register 11);
when it is lost, its fail section ends the game (e.g. back to the title).
For ITEMSDATA: the shop opens from the town's action (script 9201, end section): STOCK are the
item types of the two stock categories, ORDERS the exchange orders (opcodes 111/112).

Chapter flow: new game -> 9010 (registers) -> 9400 opening (dialogue, choice, skippable part,
title card, checkpoint save) -> 9201 world map at the town (1): town action = shop; move to the
village (3) -> 9203; move to the fort (2) -> battle 9300 -> 9202 ending (game finished).
"""
from asm import *

BATTLE = 9300
CHAPTER = 7           # row of GameData.areaTable (8 days, goal location 2)
WORLD_MAP = 7010      # map file of the world map (tilemap below), name text 3092
# ITEMSDATA: stock category 0 (item column 3 = 0): dagger, trainee sword, leather armour, vest;
# category 1: potion, fruit, speed boots
STOCK = [0, 20, 71, 82, 113, 119, 97]
# ITEMSDATA: (flag var, cost item, cost count, reward item, reward count, text id once redeemed,
# name text id, percent shown, description text id): 2 potions for 1 high potion
ORDERS = [(var('order0'), 113, 2, 114, 1, 4532, 4530, 100, 4531)]

R = [var('r%d' % i) for i in range(40)]  # registers 0-39 (9010 binds them)
DAYS, CHAP, MONEY, NEXT, SKIPPED = R[0], R[1], R[4], R[11], R[12]
HERO, ALLY = 0, 1     # GameDataTables.unitTable rows (portraits)


def say(who, text_id):
    """One line of dialogue (0x61): speaker's unitTable row, side (-1: the row's own), text."""
    return cmd(0x61, who, -1, text(text_id))


def world(location, start, end):
    """A world-map method at a location: loads the map, places the nodes (135), then start;
    end is the town action."""
    return Method(21, [Label('init'), u8(4), cmd(3, WORLD_MAP), u8(5),
                       Label('start'), block(cmd(135, CHAPTER, location), *start),
                       Label('end'), block(*end)], init='init', start='start', end='end')


def make():
    # 9010: binds every register to its variable (GameState2.startGame runs it first)
    script(9010, [Method(0, block(*[bind(i, R[i]) for i in range(40)]))])

    # 9400: the opening scene
    script(9400, [Method(19, [Label('start'), block(
        setv(CHAP, CHAPTER),
        say(HERO, 4500),
        say(ALLY, 4501),
        cmd(0x65, 0, text(4502), text(4503), text(None), text(None), text(None)),
        free(25), store(var('choice')),
        if_([var('choice'), 0, '=='], say(ALLY, 4504), say(ALLY, 4505)),
        skippable(say(HERO, 4506), say(ALLY, 4507)),
        cmd(0x71),
        free(40),
        goto(9201))], start='start')])

    # 9201: the town; its action opens the shop
    orders = [[cmd(111, 0, text(n), p, text(d)), cmd(112, u16(f.address), ci, cc, ri, rc, text(t))]
              for f, ci, cc, ri, rc, t, n, p, d in ORDERS]
    script(9201, [world(1, [], [action(3, i) for i in STOCK] + orders + [action(4)])])
    # 9203: the village; a line on arrival, another as its action
    script(9203, [world(3, [say(ALLY, 4510)], [say(HERO, 4511)])])

    # 9202: the ending: the game is finished (free command 41)
    script(9202, [Method(19, [Label('start'), block(
        say(HERO, 4520),
        say(ALLY, 4521),
        free(41, 0))], start='start')])
