"""The record tables /res_data/<id> (RecordTable): one list of rows per table id."""
import lib

TABLES = {
}


def make():
    for table_id, rows in TABLES.items():
        lib.table(table_id, rows)
