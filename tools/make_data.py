#!/usr/bin/env python3
"""Writes the game's data archive as src/main/resources/<prefix><i>.bin (standard library only).

The archive is what ScratchpadArchive reads from scratchpad 0, position 21 (AppMain copies the
sections there at every launch). All numbers are big-endian, as DataInputStream reads them:
    "TFAT", byte flag (0xBA = already verified), int CRC-32 of everything after the CRC,
    int data size, int entry count, int index size,
    index: per entry writeUTF(name) + int size, then the entries back to back in index order.
The whole archive is cut into 40960-byte section files. AppParam 5 (file prefix) and 6 (number of
sections) and SPsize are read from src/main/resources/game.jam and checked against the result.

All art is placeholder: every GIF is one flat-coloured rectangle, sized to hold every rectangle the
code cuts from it (ipos.dat rows, sprite-set parts, 24x24 tile cells). Run: python3 tools/make_data.py
"""
import io
import os
import struct
import sys
import zipfile
import zlib

RES = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")
SECTION = 40960

# ---------------------------------------------------------------------------------------------
# Containers


def gif(w, h, rgb):
    """A w x h GIF89a of one colour: 2-colour table, all pixels index 0, LZW-coded."""
    codes, size, nxt, known, run = [(4, 3)], 3, 6, {1: 0}, 1   # clear code 4, end code 5
    for _ in range(w * h - 1):                                 # LZW over a run of zeros
        if run + 1 in known:
            run += 1
            continue
        codes.append((known[run], size))
        known[run + 1], nxt, run = nxt, nxt + 1, 1
        if nxt > (1 << size):
            size += 1
    codes += [(known[run], size), (5, size)]
    assert size <= 12
    acc = bits = 0
    out = bytearray()
    for code, n in codes:                                      # pack the codes LSB first
        acc |= code << bits
        bits += n
        while bits >= 8:
            out.append(acc & 255)
            acc >>= 8
            bits -= 8
    if bits:
        out.append(acc)
    blocks = b"".join(bytes([len(out[i:i + 255])]) + out[i:i + 255] for i in range(0, len(out), 255))
    return (b"GIF89a" + struct.pack("<HHBBB", w, h, 0x80, 0, 0) + rgb.to_bytes(3, "big") + b"\0\0\0"
            + b"," + struct.pack("<HHHHB", 0, 0, w, h, 0) + b"\2" + blocks + b"\0;")


def jar(name, data):
    """A zip holding one deflated entry (what JarInflater opens); fixed date so output repeats."""
    buf = io.BytesIO()
    with zipfile.ZipFile(buf, "w", zipfile.ZIP_DEFLATED) as z:
        z.writestr(zipfile.ZipInfo(name, (1980, 1, 1, 0, 0, 0)), data, zipfile.ZIP_DEFLATED)
    return buf.getvalue()


def text(lines):
    """TextData: Shift_JIS, every line ended by CR LF (the parser drops the char before each LF)."""
    return "".join(line + "\r\n" for line in lines).encode("shift_jis")


def utf(s):
    b = s.encode("utf-8")
    return struct.pack(">H", len(b)) + b


def archive(entries):
    index = b"".join(utf(name) + struct.pack(">i", len(data)) for name, data in entries)
    data = b"".join(data for _, data in entries)
    body = struct.pack(">iii", len(data), len(entries), len(index)) + index + data
    return b"TFAT" + b"\0" + struct.pack(">I", zlib.crc32(body)) + body   # flag 0: verify once


# ---------------------------------------------------------------------------------------------
# Images. ipos.dat rows: row -> (sheet, w, h[, frames across, frames down]). Digit rows hold ten
# glyphs side by side; rows 0-2, 11, 12 two frames across, 6-7 three, 37 two frames down.

ROWS = {
    0: ("m1", 12, 10, 2), 1: ("m1", 12, 10, 2), 2: ("m1", 12, 10, 2),   # speed-bar segments off/on
    3: ("m1", 80, 30),             # race HUD: bottom-left panel behind the item count
    4: ("m1", 150, 16),            # race HUD: speed meter background
    5: ("m1", 180, 10),            # race HUD: progress bar
    6: ("m1", 8, 8, 3), 7: ("m1", 8, 8, 3),   # progress markers: rider, ghost
    8: ("m1", 24, 20), 9: ("m1", 24, 20),     # boost icon off / on
    10: ("m1", 40, 16),            # steady-speed badge
    11: ("m1", 16, 16, 2), 12: ("m1", 16, 16, 2),   # rider markers (air / speed)
    13: ("m2", 120, 40),           # "start" panel
    14: ("m2", 140, 40),           # "course out" panel (rider fell into a 100 cell)
    15: ("m2", 140, 40),           # "finish" panel
    16: ("m2", 0, 0),              # not read by the code
    17: ("m2", 8, 12, 10),         # digits: item count
    18: ("m2", 100, 30),           # "ready" banner
    19: ("c0", 6, 16), 20: ("c0", 6, 16),   # button caps (left / right), idle
    21: ("c0", 6, 16), 22: ("c0", 6, 16),   # button caps, selected
    23: ("c0", 60, 12), 24: ("c0", 60, 12), 25: ("c0", 60, 12),   # labels: resume, quit run, music
    26: ("c0", 60, 12), 27: ("c0", 60, 12), 28: ("c0", 60, 12),   # labels: sound, vibration, view
    29: ("c0", 8, 12, 10),         # digits: volume
    30: ("c0", 24, 12), 31: ("c0", 24, 12),   # on / off
    32: ("c0", 8, 10, 10),         # digits: trick combo (also cut from c1)
    33: ("c0", 8, 10),             # "x" before the combo multiplier (also cut from c1)
    34: ("c0", 24, 12), 35: ("c0", 24, 12),   # yes / no
    36: ("i0", 180, 40),           # title logo
    37: ("i0", 120, 14, 1, 2),     # "press select" prompt, two blink frames
    38: ("i0", 100, 12),           # title bottom line
    39: ("i1", 48, 30),            # menu frame: top strip (scrolls)
    40: ("i1", 48, 24),            # menu frame: bottom strip; its height is the characters' ground
    41: ("i1", 40, 25), 42: ("i1", 40, 25),   # menu frame: header ends
    43: ("i1", 40, 10), 44: ("i1", 40, 10),   # ghost result: column heads
    45: ("i2", 80, 20),            # header: main menu
    46: ("i2", 80, 16), 47: ("i2", 80, 16), 48: ("i2", 80, 16),   # race / bonus / ghost (menu, header)
    49: ("i2", 80, 16), 50: ("i2", 80, 16),   # header: result; options (header and menu label)
    51: ("i2", 80, 16), 52: ("i2", 80, 16),   # menu labels: tutorial, locked
    53: ("i2", 40, 12), 54: ("i2", 40, 12), 55: ("i2", 40, 12),   # result labels: time, items, tricks
    56: ("i2", 10, 12),            # result unit after labels 53-55
    57: ("i2", 8, 10, 10),         # digits: result values
    58: ("i2", 8, 12), 59: ("i2", 8, 12),     # "x" before item count; ":" in times
    60: ("i2", 40, 12),            # result label: no-hit bonus
    61: ("i2", 40, 12), 62: ("i2", 40, 12),   # result labels: rank, total
    63: ("i2", 10, 12),            # unit after labels 61-62
    64: ("i2", 8, 10, 10),         # digits: total
    65: ("i2", 24, 24), 66: ("i2", 24, 24), 67: ("i2", 24, 24), 68: ("i2", 24, 24),   # ranks 1-4
    69: ("i2", 60, 30),            # main menu decoration
    70: ("i2", 16, 10), 71: ("i2", 16, 10),   # arrows up / down (71 also: tutorial "next")
    72: ("i2", 60, 12),            # course select: "course" label
    73: ("i2", 10, 12, 10),        # digits: course number
    74: ("i2", 60, 12), 75: ("i2", 60, 12),   # course select: record / target heads
    76: ("i2", 16, 12), 77: ("i2", 16, 12), 78: ("i2", 16, 12),   # ghost result: win / lose / draw
    79: ("i4", 8, 8),              # message box corner
    80: ("i4", 60, 16),            # message box tab
}

# Sprite sets (.dat): sheet the parts are cut from, and frames of parts (w, h, offX, offY); the
# offsets are from the drawing point (the rider's feet, an effect's position, ...).
RIDE, BOARD = (14, 26, -7, -30), (30, 4, -15, -4)
SETS = {
    "cg0": ("c0", [[RIDE, BOARD], [(16, 18, -8, -22), BOARD], [(14, 26, -4, -30), BOARD],   # rider:
                   [(14, 26, -7, -36), (30, 4, -15, -10)],                        # ride, crouch, rail, air,
                   [(26, 14, -13, -30), (4, 30, -2, -38)],                        # spin,
                   [(14, 26, -7, -36), (30, 4, -15, -40)],                        # flip,
                   [(30, 12, -15, -12)], [(12, 34, -6, -38), BOARD]]),            # crash, pose
    "cg1": ("i4", [[(40, 52, 50, -60)], [(40, 52, 50, -70)], [(52, 40, 44, -48)]]),   # menu guide
    "cg2": ("i4", [[(48, 48, 0, -48)]]),                                          # title friend
    "cg3": ("i1", [[(32, 40, 0, -40)], [(28, 44, 0, -44)]]),                      # bonus friends
    "eg0": ("e0", [[(10, 6, -20, -6)], [(6, 4, -18, -4)]]),                       # rail sparks
    "eg1": ("e1", [[(36, 36, -18, -40)], [(28, 28, -14, -36)]]),                  # trick trail
    "eg2": ("e2", [[(16, 6, -24, -6)]]),                                          # crouch spray
    "eg3": ("e3", [[(20, 20, -10, -28)], [(16, 16, -8, -26)]]),                   # bounce flame
    "eg4": ("e4", [[(8, 6, -20, -6)], [(12, 8, -24, -8)], [(16, 10, -28, -10)],   # snow spray,
                   [(24, 24, -12, -36)], [(36, 8, -18, -8)], [(28, 6, -14, -6)]]),   # hit, landing
    "og0": ("o0", [[(12, 12, -6, -6)], [(16, 16, -8, -8)],                        # item, bonus,
                   [(20, 16, -10, -12)], [(24, 8, -12, -4)],                      # obstacle A, hit,
                   [(16, 32, -8, -28)], [(24, 12, -12, -8)],                      # obstacle B, hit,
                   [(20, 20, -10, -10)], [(8, 8, -4, -4)]]),                      # pick-up sparkle
    "mg0": ("o0", [[(24, 24, 0, 0)], [(24, 12, 0, 12)]]),                         # kind-5 route object
}

# Track tables (.dat): prefix -> one list of (frame, ticks) per track; the code loads every one.
SLOW, FAST = [(0, 6)], [(0, 3), (2, 3)]
TRACKS = {
    "cs0": [SLOW] * 13 + [FAST] * 13 + [                      # 0-12 / 13-25: ride by slope, slow / fast
        [(2, 4)], [(3, 4)], [(3, 4)],                         # 26 rail, 27 fall, 28 air
        [(4, 1), (5, 1), (3, 1)], [(4, 2), (5, 2)],           # 29 flip, 30 spin (short: 2-3 a jump)
        [(1, 4)], [(6, 8)], SLOW,                             # 31 crouch, 32 crash, 33 spare
        [(7, 8), (0, 4)], [(7, 4), (3, 4), (7, 8)], [(7, 6), (0, 4)]],   # 34-36 finish poses
    "cs1": [[(0, 8)], [(0, 4), (1, 4)], [(1, 3), (0, 3)], [(2, 8)], [(1, 2), (2, 2), (0, 2)]],
    "cs2": [[(0, 8)]],
    "cs3": [[(0, 8)], [(1, 8)]],
    "es0": [[(0, 2), (1, 2)]],
    "es1": [[(0, 2), (1, 2)], [(1, 2), (0, 2)]],
    "es2": [[(0, 4)]],
    "es3": [[(0, 2), (1, 2)]],
    "es4": [[(3, 4)], [(4, 3), (5, 3)],                       # 0 hit, 1 landing puff
            [(0, 3)], [(1, 3)], [(2, 3)],                     # 2-4 flat/gentle, by speed
            [(1, 2), (2, 2)], [(1, 2), (2, 2)], [(2, 2), (1, 2)],   # 5-7 steep
            [(0, 3)], [(0, 3)], [(1, 3)]],                    # 8-10 steep uphill
    "os0": [[(0, 6)], [(1, 6)], [(2, 8)], [(3, 8)], [(4, 8)], [(5, 8)], [(6, 2), (7, 2)]],
    "ms0": [[(0, 8)], [(1, 8)]],
}

# Sheet colours; c1 (the ghost rider) has c0's layout. Sheets not cut by rows or parts: fixed size.
COLOURS = {"i0": 0x2040A0, "i1": 0x3070D0, "i2": 0xF0A020, "i4": 0xA060C0, "c0": 0xD02020,
           "c1": 0x20A0A0, "e0": 0xFFE040, "e1": 0xFF80FF, "e2": 0xA0A0A0, "e3": 0xFF8000,
           "e4": 0x80C0FF, "m1": 0x208020, "m2": 0xC02080, "o0": 0x804000}
FIXED = {"i3": (240, 192, 0x60A060),   # course pictures: three 240x64 strips (+ 2 palettes)
         "i5": (40, 80, 0x404040),     # wide screens: side margin, tiled 3 times down
         "m0": (48, 24, 0x9AB0C8),     # course tiles: 24x24 cells, tile type 1 = cell (24, 0)
         "s0": (240, 120, 0x5C7A99)}   # course background strip (tiled across)


def sheets():
    """Packs every rectangle of each sheet in shelves; returns sheet sizes and rectangle places."""
    items = {s: [] for s in COLOURS}
    for row, (s, w, h, *n) in sorted(ROWS.items()):
        nx, ny = (n + [1, 1])[:2]
        items[s].append(("row%d" % row, w * nx, h * ny))
    for s, frames in SETS.values():
        for part in (p for f in frames for p in f):
            items[s].append(("part%dx%d" % part[:2], part[0], part[1]))
    items["c1"] = items["c0"]
    size, pos = {}, {}
    for s, rects in items.items():
        width = max([240] + [w for _, w, _ in rects])
        x = y = shelf = right = 0
        for key, w, h in rects:
            if (s, key) in pos:               # parts of one size share a rectangle
                continue
            if x + w > width:
                x, y, shelf = 0, y + shelf, 0
            pos[s, key] = (x, y)
            x, shelf, right = x + w, max(shelf, h), max(right, x + w)
        size[s] = (right, y + shelf)
    return size, pos


def images():
    size, pos = sheets()
    out = {}
    for s, rgb in COLOURS.items():
        out["/%s_0.gif" % s] = gif(size[s][0], size[s][1], rgb)
    for s, (w, h, rgb) in FIXED.items():
        out["/%s_0.gif" % s] = gif(w, h, rgb)
    # i3_1 / i3_2: palette entries (int header length, int data length, UTF name, data). The data
    # replaces the first bytes of i3_0.gif, i.e. signature, screen and colour table: a new colour.
    for i, rgb in ((1, 0xA06060), (2, 0x6060A0)):
        head = gif(240, 192, rgb)[:19]
        out["/i3_%d.pal" % i] = struct.pack(">ii", 19, 19) + utf("i3_%d" % i) + head
    ipos = struct.pack(">h", len(ROWS))
    for row in range(len(ROWS)):
        s, w, h = ROWS[row][:3]
        ipos += bytes(pos[s, "row%d" % row] + (w, h)) if w else bytes(4)
    out["/ipos.dat"] = ipos
    for name, (s, frames) in SETS.items():
        data = bytes([len(frames)] + [len(f) for f in frames])
        for f in frames:
            for w, h, ox, oy in f:
                data += struct.pack(">6h", *pos[s, "part%dx%d" % (w, h)], w, h, ox, oy)
        out["/%s.dat" % name] = data
    for prefix, tracks in TRACKS.items():
        for i, steps in enumerate(tracks):
            out["/%s_%d.dat" % (prefix, i)] = bytes([len(steps)] + [b for st in steps for b in st])
    return out


# ---------------------------------------------------------------------------------------------
# Courses. Route cells are SpawnTable rows {kind, x1, y1, x2, y2}; a rider follows a cell to the
# next one whose start is its end (same or next column, row -1..1). Every piece below starts at the
# top-left corner of its first cell, so pieces join in any order:
#   F<n> flat cells (row 17)   D<n> n gentle descents, 4 cells and one row each (rows 9-12)
#   S<n> steep cells (row 21)  K kicker (rows 82, 83: kind 4, up one row)  B big kicker (77, 78: kind 3)
#   E the finish column.  A flat piece may carry: r obstacle A, t obstacle B, i three items, b bonus;
#   a flat or gentle piece may carry j: an item over every cell, 20 px above the route.
#   P<n> a pit: n columns without route at route level; riding straight in (13-17 px a frame) drops
#   below the next piece to the out row, an up-jump (17 frames, 9-10 columns) clears it.
# Grid values: 0 = air, 100 = fall-out (bottom row: the rider is "out" there), else the route row.

PIECES = {"F": [17], "D": [9, 10, 11, 12], "S": [21]}
KICKERS = {"K": (82, 83), "B": (77, 78)}
SECTIONS = ["D2", "F6r", "K", "F6i", "D1", "F6i", "D2", "F8t", "S1", "F4i", "K", "F6i", "D3"]
# Bonus races score only items, the bonus and tricks (targets 13500-26000): many items and kickers.
BONUS_SECTIONS = ["F6i", "K", "F6i", "D1", "F4i", "K", "F6i", "D2", "F6r", "K", "F6i", "D1"]
RUN_OUT = ["F30"]      # 30 flat columns past the finish: the camera reads the ground there
# Ghost races (courses 1, 4, 5, 8, 9) rank by three targets (ResultScreen: rewardValues,
# delayValues, weightValues): time, items + bonus (12-31 items and the bonus), tricks (3000-7200).
# There the plain descents and a six-column run-up before every kicker carry item lines (j), and a
# third kicker with room to land before the big one gives the tricks: a rider holding RIGHT, jumping
# every kicker and the bonus and landing with DOWN takes about 21-53 items and 8100-9000 tricks.
GHOST_COURSES = (1, 4, 5, 8, 9)


def course(n):
    """Course n: the sections rotated by n, longer for higher n, a bonus in the middle, a big
    kicker just before the finish. 0-10 are the races, 11-15 the bonus races; the ghost courses
    get more items and kickers (see GHOST_COURSES), course 2 a pit."""
    sections, count = (BONUS_SECTIONS, 24 + 6 * (n - 11)) if n > 10 else (SECTIONS, 10 + n // 2)
    body = [sections[(n + i) % len(sections)] for i in range(count)]
    body.insert(len(body) // 2, "F8b")
    run_up = ["F4"]
    if n in GHOST_COURSES:
        body = [s + "j" if s[0] in "FD" and s[1:].isdigit() else s for s in body]
        body = [p for s in body for p in (["F6j", "K"] if s == "K" else [s])]
        run_up = ["F12", "K", "F16"]
    if n == 2:                                # race course 2 (map 2): a pit between two flats
        i = body.index("F8b")
        body[i:i] = ["F8", "P2", "F8"]
    return ["F12", "D2"] + body + run_up + ["B", "F2", "E"] + RUN_OUT   # boosting starts on slopes


# Tutorial (map 99): the demo run 99.scr is timed to these pieces (see DEMO).
TUTORIAL = ["F12", "D2", "F4", "D4", "F8", "D1", "F8r", "D2", "F10r", "D1", "F8i", "D2", "F6", "K",
            "F6", "D2", "F2", "K", "F6", "D3", "F8", "D2", "F6", "D2", "F8", "D1", "F2", "K", "F8", "D3",
            "F6", "D2", "F8", "D1", "F12b", "D2", "F6", "D3", "F8", "D1", "F2", "B", "F2", "E"] + RUN_OUT


SPAWN_Y = {17: (0, 0), 9: (0, 6), 10: (6, 12), 11: (12, 18), 12: (18, 24), 21: (0, 24),
           82: (24, 18), 83: (18, 0), 77: (24, 18), 78: (18, 0)}   # y1, y2 of the rows used


def build_map(tokens, top=4):
    cells, effects, c, r, fin = {}, [], 0, top, 0
    for tok in tokens:
        kind, arg = tok[0], tok[1:]
        if kind in KICKERS:
            cells[c, r - 1], cells[c + 1, r - 1] = KICKERS[kind]
            c, r = c + 2, r - 1
        elif kind == "E":
            fin = c
        elif kind == "P":
            c += int(arg)
        else:
            n, first = int(arg.rstrip("rtibj")), c
            for _ in range(n):
                for seg in PIECES[kind]:
                    cells[c, r] = seg
                    c += 1
                if kind != "F":
                    r += 1
            ground, mid = 24 * r, 24 * (c - n // 2) + 12    # flat: ground at the cell tops
            for mark, kinds in (("r", [(0, mid, ground - 4)]), ("t", [(1, mid, ground - 4)]),
                                ("i", [(2, mid + d * (n // 3), ground - 20) for d in (-24, 0, 24)]),
                                ("b", [(3, mid, ground - 56)])):
                if mark in arg:
                    effects += kinds
            if "j" in arg:
                for cc in range(first, c):
                    rr = [rr for (x, rr) in cells if x == cc][0]
                    effects.append((2, 24 * cc + 12, 24 * rr + sum(SPAWN_Y[cells[cc, rr]]) // 2 - 20))
    assert min(rr for _, rr in cells) >= 0, "route above the map"
    w, h = c, max(rr for _, rr in cells) + 5
    row_of = {cc: rr for (cc, rr) in cells}
    grid = bytearray(w * h)
    for (cc, rr), seg in cells.items():
        grid[cc + rr * w] = seg
    grid[(h - 1) * w:] = bytes([100]) * w
    ground = bytearray(w * h)                 # layer 3 (behind the rider): snow under the route
    posts = bytearray(w * h)                  # layer 4 (back): start and finish posts
    for cc in range(w):
        if cc not in row_of:                  # a pit: no snow, the out row shows through
            continue
        rr = row_of[cc]
        top_row = rr if min(SPAWN_Y[cells[cc, rr]]) == 0 else rr + 1
        for y in range(top_row, h):
            ground[cc + y * w] = 1
    for cc in (3, fin):
        for y in range(max(0, row_of[cc] - 3), row_of[cc]):
            posts[cc + y * w] = 1
    data = struct.pack(">hhh", w, h, 0)       # theme 0: GameUtil row 0 (images m0, o0, s0)
    for layer in (bytes(w * h), bytes(w * h), bytes(w * h), ground, posts):
        data += bytes(w * h) + layer          # tile ids (all 0 = m0_0.gif), tile types
    data += struct.pack(">h", len(effects))
    for e in effects:
        data += struct.pack(">3h", *e)
    return data + bytes(grid) + struct.pack(">hh", fin, 0)   # finish column, HUD row 0


# ---------------------------------------------------------------------------------------------
# Built-in runs (.scr): one byte of keys per frame of the run, 800 frames.
UP, DOWN, LEFT, RIGHT, SELECT = 1, 2, 4, 8, 16


def run(presses):
    data = bytearray(800)
    for first, last, keys in presses:
        for f in range(first, last + 1):
            data[f] |= keys
    return bytes(data)


# Tutorial demo, frame = tutorial step counter (its message groups open at 9, 32, 67, 120, 142,
# 186, 211, 339, 434, 511, 515 and at the finish): boost, crouch, jump onto an obstacle, jump off the
# three kickers (tricks and DOWN on the 2nd and 3rd), jump for the bonus, big kicker over the finish.
DEMO = [(40, 60, RIGHT), (62, 62, LEFT), (78, 78, UP), (186, 186, UP), (223, 223, UP),
        (226, 226, UP), (234, 234, LEFT), (242, 242, DOWN), (343, 343, UP), (346, 346, RIGHT),
        (356, 356, DOWN), (441, 441, UP), (535, 535, UP), (538, 538, UP), (549, 549, DOWN)]
# Ghost riders of the five ghost courses: boost whenever they can, and jump now and then.
GHOSTS = [[(0, 799, RIGHT)] + [(f, f, UP) for f in range(60 + 7 * g, 800, 90)] for g in range(5)]


# ---------------------------------------------------------------------------------------------
# Texts. Soft-key labels (c): index 0 is "no label".
TEXTS = {
    "c": ["", "Quit", "Site", "Open", "Back", "Menu", "Retry", "Skip", "Credits"],
    "t": ["Quit the game?", "(title text, not used)", "Could not open@the site.",
          "Use the landscape@screen?"],
    "m": ["Choose a mode with@UP/DOWN, then SELECT.", "Race: ride a course@against the clock.",
          "Bonus race: five@extra courses.", "Locked: clear more@courses first.",
          "Ghost race: beat the@recorded rider.", "Options: volume,@vibration, screen.",
          "Tutorial: watch how@to ride.", "Choose a course with@UP/DOWN, then SELECT.",
          "Landscape screen@on or off.", "Music volume.", "Sound effect volume.",
          "Vibration on or off.", "Back to the menu."],
    "h": ["Tutorial. The rider@goes down on his own.", "Any key: next line.@Soft key 1: leave.",
          "On a slope press RIGHT@to boost.", "Boosting is fast but@hard to steer.",
          "LEFT: crouch. It also@ends the boost.", "UP or SELECT: jump.",
          "Land on an obstacle@to bounce up high.", "Hitting one from the@side slows you down.",
          "Jump over them@instead.", "Ride through items@to collect them.",
          "Each item adds to@your score.", "This is a kicker.", "Jump on a kicker@for big air.",
          "Riding over it at@speed is a small hop.", "In the air after a@kicker: tricks.",
          "UP, LEFT or RIGHT@starts a trick.", "Tricks add to the@trick score.",
          "DOWN: get ready@to land.", "Press it when the@trick is done.",
          "Landing banks the@trick score.", "A bonus flag hangs@high over a course.",
          "Jump to catch it.", "The finish line is@near.", "Jump the big kicker@and do a trick.",
          "DOWN after the finish:@perfect landing!", "Finish! The tutorial@is over.",
          "Time, items and tricks@make the score.", "Try a race from@the menu."],
    "g": (["Race %d: ride to the@finish line." % (i + 1) if j == 0 else
           "Race %d: catch the@items on the way." % (i + 1) for i in range(11) for j in range(2)]
          + ["Bonus %d: a long@extra course." % (i + 1) if j == 0 else
             "Bonus %d: tricks count@for a lot here." % (i + 1) for i in range(5) for j in range(2)]),
    "r": (["Race result: rank 1.@Keep practising.", "Race result: rank 2.@Not bad.",
           "Race result: rank 3.@Well ridden.", "Race result: rank 4.@Top rank!",
           "Race: new record@at top rank!",
           "Bonus result: rank 1.", "Bonus result: rank 2.", "Bonus result: rank 3.",
           "Bonus result: rank 4!", "Bonus: new record@at top rank!",
           "Ghost race: no target@beaten.", "Ghost race: one@target beaten.",
           "Ghost race: two@targets beaten.", "Ghost race won!@Your run is the ghost.",
           "Ghost race: new@record!", "Ghost race won@again!", "Last ghost beaten!@Well done!"]
          + ["Race %d hint: boost@on the slopes." % (i + 1) for i in range(11)]
          + ["Bonus %d hint: do@tricks off kickers." % (i + 1) for i in range(5)]
          + ["Your run is saved@as the new ghost.", "A new course@is open!",
             "Bonus races are@open!", "Ghost races are@open!"]),
    "e": ["Snowboard Run", "", "Thanks for playing.", "", "Programming", "(placeholder)", "",
          "Graphics", "(placeholder)", "", "Sound", "(placeholder)", "",         # last 13: hints,
          "Keys to try here:", "LEFT LEFT LEFT: a friend", "LEFT RIGHT LEFT: guide",   # dropped once
          "LEFT UP RIGHT DOWN: pal", "UP DOWN LEFT RIGHT: buzz",                     # the bonus is
          "DOWN DOWN DOWN UP: pal", "RIGHT LEFT RIGHT: music",                       # open; the last
          "DOWN RIGHT DOWN: sounds", "RIGHT LEFT LEFT RIGHT: wave",                  # 3 show at the
          "After the roll:", "RIGHT LEFT DOWN RIGHT", "opens a bonus course."],      # end of the roll
    "u": ["A bonus course@is open!"],
}

# Sounds (snd.dat): 0-9 music slots, 9-22 effect slots. The bodies are placeholder bytes.
SOUNDS = ["title", "race A", "race B, tutorial", "race C", "bonus race", "ghost race",
          "race D, ghost race", "event", "result", "select", "cancel", "cursor", "jump", "crouch",
          "boost", "bounce", "trick", "perfect landing", "route object", "item", "bonus", "crash",
          "bad landing"]


def sounds():
    bodies = [("snd%02d %s" % (i, s)).encode() for i, s in enumerate(SOUNDS)]
    return jar("snd.dat", struct.pack(">%dh" % (len(bodies) + 1), len(bodies), *map(len, bodies))
               + b"".join(bodies))


# ---------------------------------------------------------------------------------------------

def entries():
    out = images()
    for name, lines in TEXTS.items():
        out["/%s.txt" % name] = text(lines)
    out["/snd.bin"] = sounds()
    for n in range(16):                       # race 0-10, bonus 11-15, ghost races use 1, 4, 5, 8, 9
        out["/%d.map.bin" % n] = jar("%d.map" % n, build_map(course(n)))
    out["/99.map.bin"] = jar("99.map", build_map(TUTORIAL))
    for g, presses in enumerate(GHOSTS):
        out["/%d.scr.bin" % g] = jar("%d.scr" % g, run(presses))
    out["/99.scr.bin"] = jar("99.scr", run(DEMO))
    return sorted(out.items())


def main():
    jam = dict(map(str.strip, line.split("=", 1)) for line in open(os.path.join(RES, "game.jam"))
               if "=" in line)
    args = jam["AppParam"].split()
    prefix, declared = args[5], int(args[6])
    data = archive(entries())
    count = (len(data) + SECTION - 1) // SECTION
    for i in range(count):
        with open(os.path.join(RES, "%s%d.bin" % (prefix, i)), "wb") as f:
            f.write(data[i * SECTION:(i + 1) * SECTION])
    while os.path.exists(os.path.join(RES, "%s%d.bin" % (prefix, count))):   # stale sections of
        os.remove(os.path.join(RES, "%s%d.bin" % (prefix, count)))             # a larger archive
        count += 1
    count = (len(data) + SECTION - 1) // SECTION
    print("%d bytes, %d sections" % (len(data), count))
    sp0 = int(jam["SPsize"].split(",")[0])
    if declared != count or sp0 < 21 + count * SECTION:
        sys.exit("game.jam: set AppParam 6 to %d and SPsize to %d,..." % (count, 21 + count * SECTION))


if __name__ == "__main__":
    main()
