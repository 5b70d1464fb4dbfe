#!/usr/bin/env python3
"""Builds the binary data files under src/main/resources from the tables, art lists and scripts
in this folder:  python3 data/make_data.py"""
import art
import tables

tables.make()
art.make()

import asm
import scripts_story
scripts_story.make()
asm.write_memory()  # last: the memory holds the constants of every script module above
