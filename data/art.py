"""Placeholder art and sound: blank PNGs of the sizes their readers need, empty sprite sheets and
silent music tracks."""
import lib

# /img/<name>: (width, height)
IMAGES = {
}
# sprite sheets /res_data/<id> that only need to exist
EMPTY_SHEETS = []
# music tracks /res_data/<id>
TRACKS = [8019]


def make():
    for name, (w, h) in IMAGES.items():
        lib.png(name, w, h)
    for sheet_id in EMPTY_SHEETS:
        lib.empty_sheet(sheet_id)
    for track_id in TRACKS:
        lib.silent_track(track_id)
