#!/usr/bin/env python3
"""Builds the binary data files under src/main/resources from the tables, art lists and scripts
in this folder:  python3 data/make_data.py"""
import art
import tables

import scripts_battle
scripts_battle.extend_art()  # adds the battle's parts to sheet 5900 before art writes it
tables.make()
art.make()

import asm
import scripts_story
scripts_story.make()
scripts_battle.make()
asm.write_memory()  # last: the memory holds the constants of every script module above
