#!/usr/bin/env python3
"""Writes the game's data files into src/main/resources in the layouts the loaders read
(MainCanvas.run, GMIDlet, Sprite.load, TourGame.loadLevelData and loadFrameSet).

Texts come from data/text_<code>.txt. Art is a blank placeholder: plain one-colour pictures at
the sizes the drawing code expects, silent sounds and blank LCD frames.
Run from the repository: python3 tools/mkdata.py
"""
import os
import struct
import zlib

OUT = 'src/main/resources'
LANGUAGES = ['en', 'de']


def short(v):
    return struct.pack('>h', v)


def utf(s):
    b = s.encode('utf-8')
    return short(len(b)) + b


def png(w, h, colour, shape=None):
    """A w x h RGBA picture; shape(x, y) gives the colour of a pixel (None for see-through)."""
    rows = b''
    for y in range(h):
        row = b'\0'
        for x in range(w):
            c = shape(x, y) if shape else colour
            row += struct.pack('>I', (c << 8) | 0xff) if c is not None else b'\0\0\0\0'
        rows += row

    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows)) + chunk(b'IEND', b''))


def image(data):
    """loadImage: an int length and the PNG; None is an empty slot."""
    return struct.pack('>i', len(data)) + data if data else struct.pack('>i', 0)


def frame_set(*pictures):
    """readFrames: a short count of images."""
    return short(len(pictures)) + b''.join(image(p) for p in pictures)


def sprite(sheets, cells, animations):
    """Sprite.load: sheet slots, cells (x, y, w, h, anchor x, anchor y), animations."""
    out = bytes([len(sheets)]) + bytes(sheets) + short(len(cells))
    for c in cells:
        out += b''.join(short(v) for v in c)
    out += bytes([len(animations)])
    for a in animations:
        out += bytes([len(a)]) + bytes(a)
    return out


def two_tone(w, h, split, left, right, horizontal=True):
    return png(w, h, 0, lambda x, y: left if (x if horizontal else y) < split else right)


def disc(d, colour):
    r = d / 2.0
    return png(d, d, colour, lambda x, y: colour if (x + .5 - r) ** 2 + (y + .5 - r) ** 2 <= r * r else None)


def wav():
    """A tenth of a second of silence, 8 kHz 8-bit mono."""
    samples = b'\x80' * 800
    fmt = struct.pack('<HHIIHH', 1, 1, 8000, 8000, 1, 8)
    body = b'WAVE' + b'fmt ' + struct.pack('<I', len(fmt)) + fmt + b'data' + struct.pack('<I', len(samples)) + samples
    return b'RIFF' + struct.pack('<I', len(body)) + body


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


# Rack positions of the ten pins on a small triangle, dx and dy from its centre (rows 0 / 1-2 /
# 3-5 / 6-9, left to right, the head pin at the front).
RACK = []
for row, count in enumerate((1, 2, 3, 4)):
    for i in range(count):
        RACK.append(((2 * i - count + 1) * 5, 12 - row * 8))

# Sheet slots of the sprites, after the 41 images of '/l'.
BAR, CURSOR, PINS, MARKERS, EDITOR, BALLS, PIN, BANNER, TITLE, BOWLERS = 41, 42, 43, 44, 45, 46, 51, 52, 53, 54
BOWLER_COLOURS = [0x3060c0, 0xc03030, 0x30a040, 0xc0a020, 0x8040b0, 0x20a0a0, 0xd06020, 0x808080,
                  0x604020, 0xe070a0, 0x4080ff]
BALL_COLOURS = [0x3050e0, 0x30a030, 0xe0c020, 0xe07020, 0xd02020]

sheets = {
    BAR: two_tone(332, 8, 166, 0xcb4c15, 0x303030),
    CURSOR: png(5, 5, 0xcb4c15),
    PINS: png(4, 6, 0xffffff),
    MARKERS: two_tone(8, 4, 4, 0x404040, 0xffffff),
    EDITOR: png(18, 8, 0, lambda x, y: 0x404040 if x < 6 else 0xffffff if x < 12 else
                (0xcb4c15 if x in (12, 17) or y in (0, 7) else None)),
    PIN: png(6, 14, 0xf0f0f0),
    BANNER: png(50, 12, 0x603020),
    TITLE: png(132, 39, 0x200000),
}
for i, c in enumerate(BALL_COLOURS):
    sheets[BALLS + i] = disc(16, c)
for i, c in enumerate(BOWLER_COLOURS):
    sheets[BOWLERS + i] = png(20, 40, c)

# '/fr': the sprite sheets.
write('fr', short(len(sheets)) + b''.join(bytes([slot]) + frame_set(p) for slot, p in sorted(sheets.items())))

# '/lb': the loading bar, steps 0..15 filling from the left.
write('lb', sprite([BAR], [(166 - 166 * n // 15, 0, 166, 8, 0, 0) for n in range(16)], [list(range(16))]))

ball = []
for half in range(2):
    for size in range(15):
        d = 16 - size
        ball += [(0, 0, d, d, d // 2, d)] * 4
ball.append((0, 0, 16, 16, 8, 16))
fall = []
for row in range(5):
    fall += [(0, 0, 6, 14 - 2 * k - 2, 3 + row - 2, 14 - 2 * k - 2) for k in range(5)]
sprites = [
    sprite([CURSOR], [(0, 0, 5, 5, 2, 2)], [[0]]),
    sprite([PINS], [(0, 0, 4, 6, 2 - dx, 3 - dy) for dx, dy in RACK], [[0]]),
    # The ball row's rack diagram, drawn 180 above the bottom: under the bowler's name, back row first.
    sprite([MARKERS], [(up * 4, 0, 4, 4, 2 - dx, -(dy + 12) * 3 // 4 - 2) for dx, dy in RACK for up in (0, 1)], [[0]]),
    sprite([EDITOR], [(up * 6, 0, 6, 8, 3 - dx, 4 - dy) for dx, dy in RACK for up in (0, 1)]
           + [(12, 0, 6, 8, 3 - dx, 4 - dy) for dx, dy in RACK], [[0]]),
    sprite(list(range(BALLS, BALLS + 5)), ball, [[0]]),
    sprite([PIN], [(0, 0, 6, 14, 3, 14)] + fall + [(0, 0, 6, 14, 2, 14), (0, 0, 6, 14, 3, 14), (0, 0, 6, 14, 4, 14)],
           [[0]]),
    sprite([BANNER], [(0, 0, 50, 12, 0, 0)], [[0]]),
    # The LCD's face, centred on the 132 x 39 box drawLcd clears for its 128 x 32 dots.
    sprite([TITLE], [(0, 0, 132, 39, 66, 20)], [[0]]),
]
# Bowlers: sprite base 8 plus the character value 0..10, animations 0-3 (calm, trailing, leading,
# talking).
for i in range(11):
    sprites.append(sprite([BOWLERS + i], [(0, 0, 20, 40, 10, 40), (0, 0, 20, 38, 10, 38), (0, 0, 20, 40, 12, 40),
                                          (0, 0, 20, 40, 8, 40)], [[0, 0, 1, 1], [1], [0, 2, 0, 3], [0, 1]]))
write('spr', short(len(sprites)) + b''.join(sprites))

# '/font': face, style, size and colour of fonts 0-3.
fonts = [(64, 0, 8, 0xffffff), (64, 1, 8, 0xffd040), (64, 0, 8, 0xcb4c15), (64, 0, 8, 0xc0c0c0)]
write('font', bytes([len(fonts)]) + b''.join(bytes([f, s, z]) + struct.pack('>i', c) for f, s, z, c in fonts))

# '/l': key codes, settings defaults, the 41 startup images, levels, and loadResources' tail.
keys = [-6, -7, 0, -5, 0, 0, 0, -1, -2, -3, -4, -6]
pictures = [None] * 41
pictures[0] = png(120, 24, 0x2040a0)
pictures[1] = png(80, 150, 0x203050)
pictures[2] = png(80, 150, 0x304070)
pictures[4] = png(40, 7, 0xffffff)
pictures[5] = png(45, 6, 0xffffff)
pictures[6] = png(30, 10, 0xcb4c15)
pictures[14] = png(176, 4, 0xcb4c15)
pictures[15] = png(20, 336, 0x606060)
pictures[25] = png(50, 7, 0xffffff)
pictures[26] = two_tone(12, 8, 6, 0xcb4c15, 0x404040)
pictures[35] = png(40, 40, 0xffd040)
pictures[37] = png(50, 21, 0x303030)
pictures[40] = png(22, 35, 0xffffff)
difficulty = [-2, -2, -2, -1, -1, -1, 0, 0, 0, 1, 1, 1, 2, 2, 2]
sounds = b''.join(utf('audio/x-wav') + struct.pack('>i', len(wav())) + wav() for _ in range(14))
write('l', short(1) + bytes(k & 0xff for k in keys) + bytes([2 | 16, len(pictures)])
      + b''.join(image(p) for p in pictures) + bytes([10, 0]) + short(10) + bytes(range(10)) + short(0)
      + short(len(difficulty)) + bytes(d & 0xff for d in difficulty) + bytes([14]) + sounds)

# '/lm': the logo and the tile of the start screen.
write('lm', image(png(100, 40, 0x2040a0)) + image(png(16, 8, 0xcb4c15)))
write('lang', short(len(LANGUAGES)) + b''.join(utf(c) for c in LANGUAGES))

# '/tour': sprite ids, the computer bowlers' accuracy per level, the LCD lists, options and the
# level records (venue, ball set, opponent sprite, difficulty, difficulty when trailing).
accuracy = [35, 45, 52, 58, 64, 70, 75, 80, 84, 87]
tour = bytes([1, 2, 3, 4, 5]) + short(10) + bytes(accuracy) + bytes([8])
for lcd in range(8):
    tour += short(1) + bytes([lcd])
tour += short(3) + bytes([0, 6, 1, 7, 2, 8]) + short(10)
for level in range(10):
    tour += bytes([level % 3, 1 + level % 2, 9 + level, min(4, level // 2), min(4, level // 2 + 1)]) + short(0)
write('tour', tour)

# The near lane, half the screen wide and 140 high: aiming repaints its bottom 116 rows, and the
# caps, track, slots and hill stacked above it fill a 220-high screen.
write('v1l', frame_set(png(88, 140, 0x6a4a2a), png(88, 140, 0x5a5a6a), png(88, 140, 0x3a5a3a)))
for venue, c in enumerate((0x806040, 0x707080, 0x508050)):
    write('tr%d' % (venue + 1), frame_set(png(88, 40, c)) + frame_set(png(30, 10, 0x202020)))
    write('bg%d' % (venue + 1), frame_set(png(60, 30, c)))
write('v2l', frame_set(png(88, 190, 0xc89860)) + frame_set(png(88, 30, 0x202020)))
for s, c in ((1, 0x30c030), (2, 0x30a0e0)):
    write('ba%d' % s, frame_set(png(12, 60, 0x303030)) + frame_set(png(12, 60, c)) + frame_set(png(8, 8, 0xff0000))
          + frame_set(png(40, 12, 0x303030)) + frame_set(png(40, 12, 0x303030)) + frame_set(png(40, 12, c))
          + frame_set(png(40, 12, c)))

# '/lcd<id>': 64 x 16 at 1 bit per pixel, two blank frames shown in turn.
for lcd in range(8):
    write('lcd%d' % lcd, struct.pack('>ihhbbh', 0, 64, 16, 1, 2, 4)
          + b''.join(struct.pack('>i', f << 16) for f in (0, 1, 0, 1)) + b'\0' * (2 * 32 * 4))

# '/text__<code>.txt': ten sections, each a short count and readUTF strings.
for code in LANGUAGES:
    sections = []
    for line in open('data/text_%s.txt' % code, encoding='utf-8'):
        line = line.rstrip('\n')
        if line.startswith('#') or not line.strip():
            continue
        if line.startswith('== '):
            sections.append({})
            continue
        key, _, text = line.partition(': ')
        sections[-1][int(key)] = text.replace('\\n', '\n')
    out = b''
    for entries in sections:
        count = max(entries) + 1 if entries else 0
        out += short(count) + b''.join(utf(entries.get(i, '')) for i in range(count))
    write('text__%s.txt' % code, out)
