"""Placeholder art and sound: blank PNGs of the sizes their readers need, sprite sheets and
silent music tracks."""
import lib

# /img/<name>: (width, height) or (width, height, (r, g, b)); grey unless a colour is given
IMAGES = {
    # STORY: dialogue portraits (sheet 11302)
    '4109.png': (40, 40, (60, 90, 160)),
    '4110.png': (40, 40, (160, 70, 60)),
    # FRONTDATA: title background and logo (sheet 5901), help-list cursor (sheet 5900), the frame
    # and page arrows of the popups (4100: regions up to 57x60), the soft-key label strip (seven
    # 23x11 cells: menu, back, act, info, delete, start, skip) and the exit screen's logo and
    # corner labels (ExitScreen)
    '4003.png': (240, 320, (24, 28, 48)),
    '4004.png': (160, 60),
    '4012.png': (8, 8, (255, 255, 0)),
    '4100.png': (57, 60),
    'softkey.png': (161, 11, (200, 200, 200)),
    'logo/exit.png': (160, 60),
    'logo/00.png': (40, 16),
    'logo/01.png': (40, 16),
    'logo/02.png': (40, 16),
    'logo/03.png': (40, 16),
    # ITEMSDATA: item icon sheets (ItemStack.drawIcon: icon column tens = sheet 4041+, units = 16x16
    # cell in a 5x2 grid), the character menu's slot-row backdrop (4050), digit strip ('+'..'9',
    # 3x5 glyphs, rows of 5 px), money sign region (4011 at 62,0 12x7), status icons (4008: 24x11
    # cells, second row from y 11), small digits (4125, SmallFontRenderer), the text-box tiles (4049,
    # FramePainter.drawTextBox), the shop picture (11007, loaded as 11014) and the shop's money
    # icon and quantity arrows (4052, sheet 5904)
    '4041.png': (80, 32, (150, 110, 60)),
    '4042.png': (80, 32, (150, 110, 60)),
    '4043.png': (80, 32, (150, 110, 60)),
    '4044.png': (80, 32, (150, 110, 60)),
    '4045.png': (80, 32, (150, 110, 60)),
    '4050.png': (77, 20, (40, 40, 48)),
    '4009.png': (45, 20, (255, 255, 255)),
    '4011.png': (74, 7, (255, 220, 0)),
    '4008.png': (288, 22, (120, 160, 200)),
    '4125.png': (208, 5, (255, 255, 255)),
    '4049.png': (48, 48, (90, 70, 40)),
    '11014.png': (160, 96, (70, 90, 70)),
    '4052.png': (24, 12, (255, 220, 0)),
    # ITEMSDATA: the number strip of UiRenderer.drawNumber (ten 8x10 digits and one sign)
    'number_img.png': (88, 10, (230, 230, 230)),
    # ITEMSDATA: party portraits, five 28x28 frames per sheet (PlayerCharacter.showFrame: unit
    # type column 4 = frame, sheet 4091 + frame / 5)
    '4091.png': (140, 28, (200, 170, 140)),
    # ITEMSDATA: skill icons, 15x15 cells in a row (Skill.drawIcon: skill table column 2)
    '4040.png': (150, 15, (120, 200, 120)),
}
# sprite sheets /res_data/<id> (lib.sheet): images, frames, sequences, animations
SHEETS = {
    # STORY 11302: dialogue portraits (sequence n = GameDataTables.unitTable column 1), drawn
    # centred on the box's side, above it: 0 the hero (4109), 1 the ally (4110)
    11302: ([4109, 4110], [(0, 0, 40, 40, 0), (0, 0, 40, 40, 1)],
            [((-10, -40, 40, 40), [(-10, -40, 0)]), ((-10, -40, 40, 40), [(-10, -40, 1)])], []),
    # FRONTDATA 5900: animation 0 is the blinking cursor of the help list (HelpScreen);
    # sequence 0 draws it. Others may append frames, sequences and animations.
    5900: ([4012], [(0, 0, 8, 8, 0)], [((0, -15, 8, 8), [(0, -15, 0)]), ((0, 0, 0, 0), [])], [(0, [(0, 0, 0, 3), (0, 0, 1, 3)])]),
    # FRONTDATA 5901 (TitleScreen, TitleMenuScreen, HelpScreen): sequence 6 the title background,
    # sequence 31 the logo; animation 0 the logo rising in, animation 1 the logo held 15 ticks.
    5901: ([4003, 4004], [(0, 0, 240, 320, 0), (0, 0, 160, 60, 1)],
           [((0, 0, 0, 0), [])] * 6 + [((-120, -160, 240, 320), [(-120, -160, 0)])]
           + [((0, 0, 0, 0), [])] * 24 + [((-80, -30, 160, 60), [(-80, -30, 1)])],
           [(0, [(0, 0, 31, 0)]), (0, [(0, 0, 31, 15)])]),
    # ITEMSDATA 5904 (ShopScreen): sequence 0 the money icon, sequence 1 the quantity arrows
    5904: ([4052], [(0, 0, 12, 12, 0), (12, 0, 12, 12, 0)],
           [((0, 0, 12, 12), [(0, 0, 0)]), ((0, 0, 12, 12), [(0, 0, 1)])], []),
}
# (scripts_battle.extend_art adds the battle's parts to 5900 and sheet 5999, the units' shadow)
# music tracks /res_data/<id>
TRACKS = [8019]


def make():
    for name, size in IMAGES.items():
        lib.png(name, *size)
    for sheet_id, parts in SHEETS.items():
        lib.sheet(sheet_id, *parts)
    for track_id in TRACKS:
        lib.silent_track(track_id)
