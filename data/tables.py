"""The record tables /res_data/<id> (RecordTable): one list of rows per table id."""
import lib

TABLES = {
    # 29094 loot (Unit2): row 2 (type, count, weight) triples for createUnit; from row 3 each chest
    # item 141-144 has its own column triple (141: columns 0-2, 142: 3-5, ...), rolled down the
    # rows; each column's weights total 10000. (ITEMSDATA)
    29094: [
        [0], [0],
        [113, 1, 6000, 119, 2, 4000],
        [113, 2, 5000, 114, 1, 5000, 97, 1, 5000, 101, 1, 5000],
        [119, 3, 3000, 117, 2, 3000, 102, 1, 3000, 114, 2, 5000],
        [0, 1, 2000, 20, 1, 2000, 71, 1, 2000, 0, 0, 0],
    ],
}

# 29090 constants, one value per row (column 0); rows that no one sets hold 0. Add rows here.
CONSTANTS = {
    # ITEMSDATA: sell price, percent of the item's price (ShopScreen)
    14: 50,
    # ITEMSDATA: starting items, six (item type, count) pairs (GameState2.startGame): bulletproof
    # vest, hawk eye, 5 potions, 2 wooden chests, dagger, round shield
    26: 82, 27: 1, 28: 101, 29: 1, 30: 113, 31: 5, 32: 141, 33: 2, 34: 0, 35: 1, 36: 64, 37: 1,
}


def make():
    if 29090 not in TABLES:
        TABLES[29090] = [[CONSTANTS.get(r, 0)] for r in range(max(CONSTANTS) + 1)]
    for table_id, rows in TABLES.items():
        lib.table(table_id, rows)
