"""Writers for the game's data files (src/main/resources): record tables, placeholder images,
sprite sheets and music. make_data.py calls them; the formats are the ones the readers define
(RecordTable, SpriteSheet, AudioPlayer)."""
import os
import struct
import zlib

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def path(*parts):
    p = os.path.join(ROOT, *parts)
    os.makedirs(os.path.dirname(p), exist_ok=True)
    return p


def write(name, data):
    """Writes bytes to /res_data/<name>."""
    with open(path('res_data', str(name)), 'wb') as f:
        f.write(data)


def table(table_id, rows):
    """RecordTable format: u16 rowCount; per row u16 cellCount, then s32 cells (big-endian)."""
    out = struct.pack('>H', len(rows))
    for row in rows:
        out += struct.pack('>H', len(row)) + b''.join(struct.pack('>i', v) for v in row)
    write(table_id, out)


def png(name, width, height, rgb=(128, 128, 128), row=None):
    """A blank placeholder PNG of one colour (or of one pixel row's RGB bytes repeated), /img/<name>;
    pure magenta, the game's colour key, is marked transparent (tRNS)."""
    raw = b''.join(b'\0' + (row or bytes(rgb) * width) for _ in range(height))

    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)
    data = (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 2, 0, 0, 0))
            + (chunk(b'tRNS', struct.pack('>HHH', 255, 0, 255)) if rgb == (255, 0, 255) else b'')
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))
    with open(path('img', name), 'wb') as f:
        f.write(data)


def sheet(sheet_id, images, frames, sequences, animations):
    """A sprite sheet as SpriteSheet reads it (big-endian).
    images: image codes (/img/<code>.png); frames: (x, y, w, h, image index) regions;
    sequences (what drawAt/drawSequence draw): (box (x, y, w, h), [(dx, dy, frame), ...]);
    animations (seekFrame): (flags, [(dx, dy, sequence, duration), ...]), duration's low nibble
    a repeat count, its high nibble the entries to step back."""
    out = bytes(2) + struct.pack('>b', len(images)) + b''.join(struct.pack('>H', c) for c in images)
    out += struct.pack('>h', len(frames)) + b''.join(struct.pack('>hhhhB', *f) for f in frames)
    body, ints = b'', 0
    for box, subs in sequences:
        body += struct.pack('>hhhhB', *(tuple(box) + (len(subs),))) + b''.join(struct.pack('>hhh', *s) for s in subs)
        body += bytes(3)  # the three empty groups
        ints += 5 + 3 * len(subs) + 3
    out += struct.pack('>hh', len(sequences), ints) + body
    body, ints = b'', 0
    for flags, ops in animations:
        body += struct.pack('>Bb', flags, len(ops))
        for op in ops:
            # an op may carry a 5th item: the events its entry sends (AnimatedSprite.handleFrameCommand):
            # (command, sub-command, arg1, arg2), commands and sub-commands 0-15
            events = op[4] if len(op) > 4 else []
            body += struct.pack('>bbhbBb', op[0], op[1], op[2], 0, op[3], len(events))
            body += b''.join(struct.pack('>Bbh', c | sub << 4, a2, a1) for c, sub, a1, a2 in events)
            ints += 6 + 4 * len(events)
        ints += 2
    write(sheet_id, out + struct.pack('>Bh', len(animations), ints) + body)


def silent_track(track_id):
    """A MIDI file with one empty track, for the music AudioPlayer plays."""
    track = b'\x00\xff\x2f\x00'
    write(track_id, b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track)
