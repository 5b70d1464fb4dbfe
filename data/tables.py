"""The record tables /res_data/<id> (RecordTable): one list of rows per table id."""
import lib

TABLES = {
    # FRONTDATA 29113 sprite frame table (AnimatedSprite.initTables, read at start-up): two columns
    # per row (getTableA/B); findIndex(id) searches column 1 up to the row whose column 1 is 255,
    # so that end mark stays last: add rows before it.
    29113: [[0, 0], [0, 255]],
    # STORY 29109 world-map nodes (WorldMapScreen): chapter event, location, 1 active, first-visit
    # script, then (neighbour, prerequisite location or -1, script the move starts) triples.
    # Event 0 stands until the title card sets chapter 12: town 49, village 50 (its first visit
    # plays 9401), fort 11 (the battle 9331).
    29109: [
        [0, 49, 0, -1],
        [12, 49, 1, -1, 50, -1, 9250, 11, -1, 9331],
        [12, 50, 0, 9401, 49, -1, 9249, 11, -1, 9331],
        [12, 11, 0, -1],
    ],
    # STORY 29116 chapter title card (ChapterTitleScreen): row = chapter, the stages listed (the battle
    # map's id - 7000; text 3082 + n)
    29116: [[]] * 12 + [[0]],
    # 29094 loot (ItemStack): row 2 (type, count, weight) triples for rollLoot; from row 3 each chest
    # item 141-144 has its own column triple (141: columns 0-2, 142: 3-5, ...), rolled down the
    # rows; each column's weights total 10000. (ITEMSDATA)
    29094: [
        [0], [0],
        [113, 1, 6000, 119, 2, 4000],
        [113, 2, 5000, 114, 1, 5000, 97, 1, 5000, 101, 1, 5000],
        [119, 3, 3000, 117, 2, 3000, 102, 1, 3000, 114, 2, 5000],
        [0, 1, 2000, 20, 1, 2000, 71, 1, 2000, 0, 0, 0],
    ],
    # ITEMSDATA 29102 class history (PartyMemberAccess.getEntryList), row = class code: from column 2
    # the classes still ahead, ending with -1 (classes: GameDataTables.unitClassNames)
    29102: [[0, 0, 3, -1], [0, 0, 4, -1], [0, 0, -1], [0, 0, -1], [0, 0, -1]],
    # ITEMSDATA 29103 what a class gives (CharacterMenu mode 7), row = class code: (skill type,
    # level) pairs ending with -1
    29103: [[0, 1, 2, 1, -1], [17, 1, 6, 1, -1], [1, 1, -1], [0, 2, 3, 1, -1], [17, 2, 10, 1, -1]],

    # BATTLEDATA: unit types (PlayerCharacter.scriptTable), row = unit type (hero 0, ally 1,
    # soldier 12): 0 zone (non-zero: chases out of range), 1 locked, 2 buff immunity,
    # 3 control (0 player, 1 AI), 4 portrait frame (-1 none), 5 side, 6 team, 7 tier, 8 runs,
    # 9 route bank (1: a one-cell unit whose four neighbours are its zone), 10 target priority,
    # 11 -, 12 flying (1: the party, whom an enemy's zone does not stop), 13 sight range, 14-15 -,
    # 16 class code
    29106: [
        [0, 0, 0, 0, 0, 1, 1, 1, 0, 1, 0, 0, 1, 5, 0, 0, 0],
        [0, 0, 0, 0, 1, 1, 1, 1, 0, 1, 0, 0, 1, 5, 0, 0, 1],
    ] + [[]] * 10 + [
        [1, 0, 0, 1, -1, 2, 2, 1, 0, 1, 0, 0, 0, 8, 0, 0, 2],
    ],
    # BATTLEDATA: base stats (EquipStatCalculator), row = unit type: maxHp, maxMp (100: refreshStats
    # fills MP to 100), str, dex, int, vit, end, resistance, critical, special (the percent chance
    # of striking back when struck from two cells away: the soldiers 30, the captains 50), speed
    # (move range = speed / 4)
    29111: [
        [60, 100, 14, 10, 8, 10, 6, 0, 5, 0, 20],
        [55, 100, 12, 12, 6, 8, 6, 0, 5, 0, 18],
    ] + [[]] * 10 + [
        [24, 100, 10, 6, 2, 6, 2, 0, 0, 30, 16],
    ],
    # BATTLEDATA: tier formulas, 12 rows per tier (tier 1 only): rows 0-8 add nothing, 9 the
    # experience a defeated unit gives (100: one level), 10/11 the high/low money it gives
    29115: [[]] * 9 + [[12, 100], [12, 20], [12, 10]],
    # BATTLEDATA: element rates, row = element, column = the target's control mode (percent)
    29114: [[100, 100]],
    # BATTLEDATA: routes (Route), row = route id: kind (1 planar, 2 area turned with facing),
    # then x, y offsets: 0 the four neighbours, 1 the target cell, 2 up to two cells away,
    # 3 the unit's own cell and its neighbours (route 2: the reach of skills 107, 114 and 116)
    29092: [[1, 1, 0], [2, 0, 0], [1, 1, 0, 2, 0, 1, 1], [1, 0, 0, 1, 0]],
    # BATTLEDATA: skill stats (Skill), row = skill type: columns 6 and 8 the effect sprites that
    # an action fires (row of table 29113; 255 none), column 10 the MP cost; 63 opens locked chests
    # (passive), 116 is the captains' attack, 117 and 118 the squire's (as the soldiers' 114, 115);
    # 4, 8, 13, 22, 79 and 110 (its attack) are the knight's new class's (unit type 4), 139 and 28,
    # 145 and 25 the guards' (8, 9)
    29091: [[0] * 6 + [255, 0, 255, 0, {2: 5, 3: 8, 115: 5, 118: 5}.get(t, 0)] + [0] * 5
            if t in (0, 1, 2, 3, 4, 6, 8, 10, 11, 13, 17, 22, 25, 28, 63, 64, 78, 79, 80, 84, 102, 104,
                     107, 108, 110, 114, 115, 116, 117, 118, 139, 145)
            else [] for t in range(146)],
    # BATTLEDATA: skill formulas (Skill.computeStats), row = skill type: (operand, factor) pairs
    # joined by operators (8 +, 10 x, 14 stores the output and starts the next); operand 0 the
    # attack roll, 3 the skill level, 12 a constant. The outputs follow the effect kinds of skill
    # columns 10 and 11: 2 damage; a status (kind 13 + buff) a percent chance, then the buff's
    # duration (turns), value and extra: 115 (the soldiers' 突刺) poisons (buff 9: -5 HP at each
    # turn's start), 116 (the captains' attack) caps MP at 0 at each turn's start (buff 5)
    29112: [{2: [0, 1, 8, 3, 2], 3: [0, 2], 118: [0, 1, 8, 12, 3],
             115: [0, 1, 8, 12, 3, 14, 12, 50, 14, 12, 3, 14, 12, -5, 14, 12, 0],
             116: [0, 1, 14, 12, 100, 14, 12, 3, 14, 12, 0, 14, 12, 0]}.get(
        t, [0, 1] if t in (107, 108, 110, 114, 117, 139, 145) else []) for t in range(146)],
    # BATTLEDATA: starting gear (PlayerCharacter.canPlace), row = unit type: the item types it
    # wears, up to the row's end or -1; the guards (8, 9) carry a round shield
    29097: [[]] * 8 + [[64], [64]],
    # BATTLEDATA: skills learned at a level-up (ListPage mode 2), row = class code: (skill type,
    # highest level) pairs ending with -1
    29104: [[3, 1, -1], [3, 1, -1], [-1]],
}

# 29090 constants, one value per row (column 0); rows that no one sets hold 0. Add rows here.
CONSTANTS = {
    # BATTLEDATA: percents of the derived stats: str -> attack max/min, int -> magic max/min,
    # dex -> hit rate/evasion, vit -> recovery, end -> defense
    0: 100, 1: 70, 2: 100, 3: 70, 4: 10, 5: 10, 6: 10, 7: 30,
    # ITEMSDATA: sell price, percent of the item's price (ShopScreen)
    14: 50,
    # ITEMSDATA: starting items, six (item type, count) pairs (GameSession.startGame): bulletproof
    # vest, hawk eye, 5 potions, 2 wooden chests, dagger, round shield
    26: 82, 27: 1, 28: 101, 29: 1, 30: 113, 31: 5, 32: 141, 33: 2, 34: 0, 35: 1, 36: 64, 37: 1,
}

# BATTLEDATA rows added for the battle's later parts: unit types 4 (the knight's new class, class
# code 4, its soul energy too low for 强击), 8 and 9 (guards who join in the battle, control 0:
# party members, commanded by the player), 13 (the captains: control 1, no chase, tier 2), 14 (the
# squire who follows the hero: control 1, side 3, allied to the party by a script), 39 (the jailer:
# control 2) and 63 (the hidden chest: control 2, side 0, that no side fights)
for _t, _row, _base in (
        (4, [0, 0, 0, 0, 1, 1, 1, 1, 0, 1, 0, 0, 1, 5, 0, 0, 4], [70, 4, 16, 12, 6, 10, 8, 0, 5, 0, 18]),
        (8, [0, 0, 0, 0, -1, 1, 1, 1, 0, 1, 0, 0, 1, 5, 0, 0, 2], [30, 100, 6, 6, 2, 6, 4, 0, 0, 0, 4]),
        (9, [0, 0, 0, 0, -1, 1, 1, 1, 0, 1, 0, 0, 1, 5, 0, 0, 2], [30, 100, 6, 6, 2, 6, 4, 0, 0, 0, 4]),
        (13, [0, 0, 0, 1, -1, 2, 2, 2, 0, 1, 0, 0, 0, 5, 0, 0, 2], [40, 100, 12, 6, 2, 6, 4, 0, 0, 50, 10]),
        (14, [1, 0, 0, 1, -1, 3, 3, 1, 0, 1, 0, 0, 1, 5, 0, 0, 2], [30, 100, 10, 8, 2, 6, 4, 0, 0, 0, 14]),
        (39, [0, 0, 0, 2, -1, 2, 2, 1, 0, 1, 0, 0, 0, 5, 0, 0, 2], [80, 100, 6, 6, 2, 6, 4, 0, 0, 0, 4]),
        (63, [0, 0, 0, 2, -1, 0, 0, 1, 0, 1, 0, 0, 0, 5, 0, 0, 2], [1, 100, 0, 0, 0, 0, 0, 0, 0, 0, 0])):
    TABLES[29106] += [[]] * (_t + 1 - len(TABLES[29106]))
    TABLES[29111] += [[]] * (_t + 1 - len(TABLES[29111]))
    TABLES[29106][_t], TABLES[29111][_t] = _row, _base
# tier 2 (the captains): a captain defeated gives 200 experience (two levels) and 40/20 money
TABLES[29115] += [[]] * 9 + [[12, 200], [12, 40], [12, 20]]


def make():
    TABLES[29090] = [[CONSTANTS.get(r, 0)] for r in range(max(CONSTANTS) + 1)]
    for table_id, rows in TABLES.items():
        lib.table(table_id, rows)
