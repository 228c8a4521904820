"""Writes the test game's data files into src/test/resources.

Run from anywhere: python3 src/test/data/make.py. The writers follow the engine's readers; the MIDlet
reads the files from the classpath, and each test chunk n of allscripts1.bin is loaded by the key for
slot 12 + n (key code 100 + n)."""
import os, struct, zlib
here = os.path.dirname(os.path.abspath(__file__))

# ---------------------------------------------------------------- writers
def b(*v): return bytes(x & 0xff for x in v)
def s16(v): return struct.pack('<h', v) if -32768 <= v < 32768 else struct.pack('<H', v)
def op(n, *args): return bytes([n]) + b''.join(a if isinstance(a, bytes) else b(a) for a in args)
def ext(n, *args): return bytes([63, n]) + b''.join(a if isinstance(a, bytes) else b(a) for a in args)
def name(s): return s.encode() + b'\0'
def le16(v): return struct.pack('<H', v & 0xffff)
def le32(v): return struct.pack('<I', v & 0xffffffff)

def png_indexed(path, w, h, pixels, palette, transparent=None):
    """pixels: list of rows of palette indices; palette: list of (r,g,b)."""
    def chunk(t, d):
        c = t + d
        return struct.pack('>I', len(d)) + c + struct.pack('>I', zlib.crc32(c) & 0xffffffff)
    raw = b''.join(b'\0' + bytes(r) for r in pixels)
    data = b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0))
    data += chunk(b'PLTE', b''.join(bytes(c) for c in palette))
    if transparent is not None:
        trns = bytes(255 if i != transparent else 0 for i in range(len(palette)))
        data += chunk(b'tRNS', trns)
    data += chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b'')
    open(path, 'wb').write(data)

def id_ent(entries):
    """entries: (w, h, keys[10], soundFlags, soundCount)"""
    out = bytes([len(entries)])
    for w, h, keys, sflags, scount in entries:
        out += le16(0) + le16(w) + le16(h) + b''.join(le16(k) for k in keys) + bytes([sflags, scount, 0, 0, 0, 0, 0, 0])
    return out

def k_map(maps):
    """maps: {menuId: [27 triples of key values]}"""
    out = b''
    for mid, triples in maps.items():
        flat = [v for t in triples for v in t]
        flat += [0] * (81 - len(flat))
        out += bytes([mid]) + bytes(flat)
    return out

def chunks_file(chunks):
    table = b''; body = b''; off = 3 * len(chunks)
    for c in chunks:
        table += le32(off)[:3]
        blob = le32(len(c)) + b'\0' + c
        body += blob; off += len(blob)
    return b'\0\0' + table + body

def text_table(strings):
    bs = [s.encode('latin-1') if isinstance(s, str) else s for s in strings]
    offs = [0]
    for b in bs: offs.append(offs[-1] + len(b))
    return le16(len(bs)) + b''.join(le16(o) for o in offs) + b''.join(bs)

def tile_map(cols, rows, tw, th, cells, flags=None, byte_cells=True):
    out = bytes([cols, rows, tw, th, 1 if byte_cells else 2])
    out += bytes(cells) if byte_cells else b''.join(le16(c) for c in cells)
    if flags is not None:
        out += bytes([1]) + bytes(flags)
    else:
        out += bytes([0])
    return out

def sprite_sheet(image_ids, cuts, frames, fonts=()):
    """cuts: (x,y,w,h,img); frames: (offX, offY, cutIndex, mirror) with offsets as drawn offsets."""
    out = b'\0\0' + le32(len(cuts)) + le32(len(frames)) + bytes([len(image_ids), 0])
    out += b''.join(le32(i) for i in image_ids)
    out += bytes([len(fonts)]) + b''.join(le32(f) for f in fonts)
    for j in range(5):
        out += bytes(c[j] & 0xff for c in cuts)
    info = []
    for ox, oy, cut, mirror in frames:
        b0 = (-ox) & 0xff; b1 = (-oy) & 0xff
        hi = (cut >> 8) & 0x0f
        if -ox < 0: hi |= 0x40
        if -oy < 0: hi |= 0x80
        hi |= (mirror & 3) << 4
        info.append((b0, b1, cut & 0xff, hi))
    for j in range(4):
        out += bytes(f[j] for f in info)
    return out

out = os.path.join(here, '..', 'resources')
def put(fname, data):
    open(os.path.join(out, fname), 'wb').write(data)

# ---------------------------------------------------------------- device, keys, sound
# Entry 0 is another screen; entry 1 has this host's screen but fire where down should be, so the
# ident falls back to entry 0 and the host's game keys. ident/id.ent matches entry 1.
HOST_KEYS = [-3, -4, -1, -2, -5, 0, 0, 0, 0, 0]
# sound flags 5: players start on a loader thread (4) and are released on exit (1)
put('id.ent', id_ent([(128, 160, [0] * 10, 5, 1), (176, 220, HOST_KEYS[:3] + [-5] + HOST_KEYS[4:], 0, 0)]))
os.makedirs(os.path.join(out, 'ident'), exist_ok=True)
put('ident/id.ent', id_ent([(128, 160, [0] * 10, 0, 0), (176, 220, HOST_KEYS, 1, 2)]))
KEY = lambda slot: 70 + slot            # raw key codes of slots 5..12
menu0 = [[k, 0, 0] for k in [1, 2, 3, 4, 5] + [KEY(s) for s in range(5, 13)] + [100 + n for n in range(1, 15)]]
menu1 = menu0[:6] + [[90, 0, 0]] + menu0[7:]
put('k.map', k_map({0: menu0, 1: menu1}))
# s.map for sound count 1: sound 0 is player 0, resource "/0", a WAV (type code 7)
put('s.map', bytes([0] + [255] * 7) + bytes([0] + [255] * 7) + bytes(48) + bytes([1, 7]))
rate, n = 8000, 1600                    # 0.2 s of a square wave
pcm = bytes((96 if (i // 20) % 2 else 160) for i in range(n))
put('0', b'RIFF' + le32(36 + n) + b'WAVEfmt ' + le32(16) + le16(1) + le16(1) + le32(rate) + le32(rate)
    + le16(1) + le16(8) + b'data' + le32(n) + pcm)

# ---------------------------------------------------------------- sprite sheet with a font
RED, GREEN, BLUE, YELLOW = (255, 0, 0), (0, 255, 0), (0, 0, 255), (255, 255, 0)
row = [1] * 8 + [2] * 8 + [3] * 8 + [4] * 8 + [0] * 8 + [0]
png_indexed(os.path.join(out, 'spr0.png'), len(row), 8, [row] * 8, [(0, 0, 0), RED, GREEN, BLUE, YELLOW], transparent=0)
cuts = [(0, 0, 0, 0, 0), (0, 0, 8, 8, 0), (8, 0, 8, 8, 0), (16, 0, 8, 8, 0),
        (24, 0, 4, 8, 0), (24, 0, 3, 8, 0), (40, 0, 1, 8, 0)]
ZERO, LETTER, DIGIT, GAP = 0, 4, 5, 6
FONT = 3                                # frames 0..2 are red, green and blue squares
glyphs, overlays = [], []
for g in range(224):
    ch = chr(g + 32)
    cut, w = (LETTER, 4) if 'A' <= ch <= 'Z' else (DIGIT, 3) if '0' <= ch <= '9' else (ZERO, 0)
    glyphs.append((0, -4, cut, 0))      # glyphs hang 4 px above and below the text's middle
    overlays.append((w, -4, GAP if w else ZERO, 0))   # a transparent column: 1 px between glyphs
# font 1 draws letters 3 px wide, like digits
narrow = [(0, -4, DIGIT if 'A' <= chr(g + 32) <= 'Z' else cut, 0) for g, (x, y, cut, m) in enumerate(glyphs)]
narrow_gaps = [(3 if 'A' <= chr(g + 32) <= 'Z' else x, y, cut, m) for g, (x, y, cut, m) in enumerate(overlays)]
put('spr.bin', sprite_sheet([0], cuts, [(0, 0, 1, 0), (0, 0, 2, 0), (0, 0, 3, 0)] + glyphs + overlays + narrow + narrow_gaps,
                            [FONT, FONT + 448]))

put('text.txt', text_table(['HELLO|', 'AB|', 'SCORE ^|', 'ONE TWO THREE FOUR|', '........|'] + [' ' * 24 + '|'] * 4))
put('more.txt', text_table(['MORE|']))

# ---------------------------------------------------------------- tiles: 24 x 24 cells of 16 px
TILES = [(0, 0, 160), (0, 160, 0), (160, 0, 0), (160, 160, 0)]
# tile 4 is half tile 0, half tile 1, to show mirroring
png_indexed(os.path.join(out, 'lvl.png'), 80, 16, [[x // 16 if x < 64 else (x - 64) // 8 for x in range(80)]] * 16, TILES)
# the layer image shows its tiles (pixels 2 and 3) in the level's palette
png_indexed(os.path.join(out, 'lay.png'), 32, 16, [[2 + x // 16 for x in range(32)]] * 16, [(9, 9, 9)] * 4)
png_indexed(os.path.join(out, 'frm.png'), 32, 16, [[x // 16 for x in range(32)]] * 16, [(20, 20, 20)] * 2)
png_indexed(os.path.join(out, 'msk.png'), 1, 1, [[0]], [(0, 160, 160), (160, 0, 160)])
cells = [2 + (c + 2 * r) % 4 for r in range(24) for c in range(24)]
cells[0], cells[1] = 0, 1               # layer tiles 0 and 1
flags = [0] * 576
flags[5 + 3 * 24] = 7
put('map.bin', tile_map(24, 24, 16, 16, cells, flags))
put('ovl.bin', tile_map(24, 24, 16, 16, [1] * 576))
# 16-bit cells: tile 4 of the level (cell 6) as it is, then mirrored (transform 1 in the top bits)
put('map16.bin', tile_map(11, 14, 16, 16, [6, 6 | 1 << 14] + [2 + (c + 2 * r) % 4 for r in range(14) for c in range(11)][2:],
                          byte_cells=False))

# ---------------------------------------------------------------- scripts
class Chunk:
    """Bytecode with labels: Abs(n) is n's 16-bit address, Rel(n) a byte offset from itself,
    Off(n, base) a 16-bit offset from label base, Label(n) defines n."""
    def __init__(self):
        self.code, self.at, self.fix = bytearray(), {}, []
    def __call__(self, *parts):
        for p in parts:
            if isinstance(p, list):
                self(*p)
            elif isinstance(p, tuple) and p[0] == 'label':
                self.at[p[1]] = len(self.code)
            elif isinstance(p, tuple):
                self.fix.append((len(self.code), p))
                self.code += bytes(1 if p[0] == 'rel' else 2)
            else:
                self.code += p
        return self
    def bytes(self):
        for pos, (kind, n, base) in self.fix:
            v = self.at[n] - (pos if kind == 'rel' else self.at[base] if kind == 'off' else 0)
            self.code[pos:pos + (1 if kind == 'rel' else 2)] = bytes([v & 0xff]) if kind == 'rel' else s16(v)
        return bytes(self.code)
Abs = lambda n: ('abs', n, None)
Rel = lambda n: ('rel', n, None)
Off = lambda n, base: ('off', n, base)
Label = lambda n: ('label', n)
R = lambda i: i                         # global register operand
L = lambda i: 60 + i                    # local register operand
ALL = 0x40                              # opcode mode: every operand is a register
TEXT = lambda slot: slot + 2

PLAIN = [ext(16, name('spr')), op(51, name('*'))]
LEVEL = [ext(16, name('spr')), op(51, name('lvl')), op(48, name('map')), ext(0, name('lay')), op(54, name('*'))]
FRAMED = LEVEL[:-1] + [op(54, name('frm')), op(55, name('ovl')), ext(61, name('msk'))]
LEVELS = {1: PLAIN + [ext(225)], 2: PLAIN, 3: FRAMED + [ext(225)], 4: LEVEL, 5: LEVEL, 6: LEVEL, 7: PLAIN,
          8: PLAIN, 9: PLAIN, 10: PLAIN, 11: LEVEL[:2] + [op(48, name('map16'))] + LEVEL[3:], 12: PLAIN, 13: PLAIN}

def at(x, y):                           # position in pixels (tiles and cells are 16 px)
    return op(35, s16(4 * x), s16(4 * y))

def rect(x, y, w, h, colour):
    return at(x, y) + op(32, *colour) + op(33, s16(0), s16(4 * w), s16(4 * h), s16(0), s16(0))

def sel(n, flags, *args):               # opcode n with the operands whose bits are set in flags resolved
    return bytes([n | 0x80, flags]) + op(n, *args)[1:]

def xsel(n, flags, *args):
    return bytes([63 | 0x80, flags]) + ext(n, *args)[1:]

def setchar(reg, index):                # writes a register into the result text (slot 4) at index
    return xsel(53, 1, reg, TEXT(4), index)

def chunk(setup=(), body=(), objects=()):
    """Object 0 runs setup once, then each frame: the dispatcher, body, yield; objects follow."""
    c = Chunk()
    c(list(setup), Label('loop'))
    for n in LEVELS:
        c(op(19, 12 + n), Abs('go%d' % n))
    c(list(body), op(17), op(5), Abs('loop'))
    for n, resources in LEVELS.items():
        c(Label('go%d' % n), resources, ext(11, n), op(5), Abs('loop'))
    c(list(objects))
    return c.bytes()

def forever(label, *code):              # a loop that runs code once a frame
    return [Label(label)] + list(code) + [op(17), op(5), Abs(label)]

CAMERA0 = ext(62, 0, 0)                 # the camera at tile (0, 0): the view shows the map from (0, 0)
BLACK = (0, 0, 0)
chunks = {0: chunk(), 1: chunk()}

# 2: script objects
chunks[2] = chunk(
    setup=[CAMERA0, op(49, 1), Abs('A'), op(53), Abs('B'), op(53), Abs('C'), op(53), Abs('E'),
           op(53), Abs('D'), ext(27)],
    body=[op(7), Abs('bg')],
    objects=[
        Label('bg'), rect(0, 0, 176, 220, BLACK), op(15),
        # A: (40, 40) worked out in locals, drawn red when both agree
        Label('A'), op(0, L(0), 5), op(23, L(0), 8), op(30, L(0), 2), op(3, L(1), s16(200)), op(12, L(1), 40),
        bytes([6 | ALL, L(0), L(1)]), op(2, 1), Rel('A_no'),
        forever('A_loop', bytes([35 | ALL]), s16(L(0)), s16(L(1)), op(25, 0)),
        forever('A_no'),
        # B: green at (44, 44), over A unless sorted under it; its frame comes from a jump table
        Label('B'), op(0, L(0), 2), sel(37, 1, L(0), s16(0), s16(2)), Label('B_tab'),
        Off('B_blue', 'B_tab'), Off('B_blue', 'B_tab'), Off('B_blue', 'B_tab'), Off('B_green', 'B_tab'),
        Label('B_blue'), op(0, L(1), 2), op(5), Abs('B_draw'),
        Label('B_green'), op(0, L(1), 1),
        forever('B_draw', at(44, 44), bytes([25 | ALL, L(1)])),
        # C: placed 124 px right of the view with a margin of one tile: culled before it comes in
        Label('C'), at(300, 10), ext(4, 1), op(26, 0),
        forever('C_in', at(60, 60), op(25, 2)),
        # E: 4 px right of the view with a margin of two tiles: it runs and comes in
        Label('E'), at(180, 80), ext(4, 2), op(26, 0),
        forever('E_in', at(80, 80), op(25, 1)),
        # D: removed by object 0 as soon as it is spawned
        Label('D'), forever('D_loop', at(100, 100), op(25, 0)),
    ])

# 3: a framed level: a sprite and a text over its tiles
chunks[3] = chunk(setup=[CAMERA0], body=[at(100, 100), op(25, 0), at(20, 150), op(27, TEXT(0), 0, 0)])

# 4: drawing, in a view with margins of 8 px (32 / 64 of a 16 px tile) and an orange border
chunks[4] = chunk(
    setup=[CAMERA0, ext(157, 32, 32, 32, 32), op(32, 255, 128, 0), ext(160),
           op(53), Abs('S2'), op(53), Abs('AN'), op(53), Abs('SC'), op(53), Abs('BX')],
    body=[at(100, 40), ext(231, s16(64), s16(64), s16(0), s16(0)),     # the clip hole
          at(104, 44), op(25, 0), at(114, 44), op(25, 1),               # red inside it, green across its edge
          at(10, 10), op(25, 0), rect(80, 10, 10, 10, (0, 200, 200)),
          at(10, 40), op(27, TEXT(1), 0, 0),                            # AB
          at(10, 60), ext(31, TEXT(2), 7, 0, 0),                        # SCORE 7
          at(10, 80), ext(32, 42, 5, 1, 0, 0),                          # 00042
          at(10, 110), op(32, 255, 255, 255), ext(251, s16(160), s16(0)), op(19, 5), Abs('badfont')],
    objects=[
        Label('S2'), at(25, 10), op(26, 1), op(5), Abs('S2'),
        Label('AN'), at(40, 10), op(43, 0, 3, 1, 1, 1), op(5), Abs('AN'),
        Label('SC'), at(55, 10), ext(125, 2, 0), at(55, 150), forever('SC_idle'),
        # key 5: one frame with a number in font 9, which the sheet does not have: its paint fails
        Label('badfont'), ext(14, 9), at(10, 190), ext(32, 1, 1, 0, 0, 0), ext(14, 0), op(17), op(5), Abs('loop'),
        # BX: outside the view and never culled, drawing a 40 px box centred on itself each frame
        Label('BX'), at(240, 100), ext(4, -1), forever('BX_loop', op(32, 200, 0, 200), op(33, s16(0), s16(160), s16(160), s16(1), s16(1))),
    ])

# 5: the camera follows T smoothly; key 5: jump mode, key 6: camera to tile (10, 10), key 7: margins
chunks[5] = chunk(
    setup=[ext(30, 0), op(53), Abs('T')],
    objects=[
        Label('T'), at(300, 200), ext(4, -1),             # never culled
        Label('T_follow'), op(19, 5), Abs('T_jump'), op(19, 6), Abs('T_tile'), ext(15), op(25, 0),
        op(17), op(5), Abs('T_follow'),
        Label('T_jump'), ext(30, 1), at(40, 40), op(5), Abs('T_follow'),
        Label('T_tile'), ext(62, 10, 10),
        Label('T_idle'), op(19, 7), Abs('T_margins'), op(25, 0), op(17), op(5), Abs('T_idle'),
        Label('T_margins'), ext(157, 64, 32, 0, 0), op(5), Abs('T_idle'),
    ])

def result(*regs):                     # writes registers + 48 into the result text, from its first character
    return [[bytes([0 | ALL, R(50), r]), op(10, R(50), 48), setchar(R(50), i)] for i, r in enumerate(regs)]

# 6: map queries, written into the result text
chunks[6] = chunk(setup=[
    op(34, s16(5), s16(3)), op(44, 0, 0, -1, 5), op(21, R(1)),           # the flag of the cell under the object
    op(34, s16(0), s16(30)), op(44, 0, 0, -1, 5), op(21, R(2)),          # below the map
    op(0, R(3), -1), op(0, R(4), 0), ext(210, R(3), R(4), R(5), 7, 7, 0),  # the first cell flagged 7, row by row
    ext(87, R(6), R(7)), result(R(1), R(2), R(3), R(4), R(5), R(6), R(7))])

# 7: text, the last step copying text 3 into the smaller block of text 1; key 5 loads another table
chunks[7] = chunk(
    setup=[ext(79, TEXT(5)), ext(80, TEXT(5), TEXT(0)), ext(13, TEXT(5), TEXT(1)), ext(53, ord('J'), TEXT(5), 0),
           ext(52, R(1), TEXT(0), 1), ext(177, R(2), TEXT(3)), ext(17, TEXT(1), R(3), R(4)), ext(83, R(5), TEXT(0)),
           ext(147, 0, TEXT(6), TEXT(3), 4), op(21, R(6)), ext(14, 1), ext(83, R(7), TEXT(0)),
           result(R(1), R(2), R(3), R(4), R(5), R(6), R(7)), ext(80, TEXT(1), TEXT(3))],
    body=[op(19, 5), Abs('more')],
    objects=[Label('more'), ext(124, name('more')), op(5), Abs('loop')])

# 8: keys: 5 counts releases, 6 counts holds, 7 takes key map 1, 8 waits for a key, 9 clears the keys
chunks[8] = chunk(
    body=[op(19, 5), Abs('k5'), Label('k6?'), op(46, 6), Abs('k6'), Label('k7?'), op(19, 7), Abs('k7'),
          Label('k8?'), op(19, 8), Abs('k8'), Label('k9?'), op(19, 9), Abs('k9'),
          Label('report'), ext(84, R(3)), result(R(1), R(2), R(3))],
    objects=[Label('k5'), op(11, R(1)), op(5), Abs('k6?'),
             Label('k6'), op(11, R(2)), op(5), Abs('k7?'),
             Label('k7'), ext(35, 1), op(5), Abs('k8?'),
             Label('k8'), ext(161, 1), op(5), Abs('k9?'), Label('k9'), op(52), op(5), Abs('report')])

# 9: key 5 loads the game and reads save slot 3, key 6 writes 42 to it and saves
chunks[9] = chunk(
    setup=[op(0, R(1), 9)],
    body=[op(19, 5), Abs('load'), op(19, 6), Abs('save'), result(R(1), R(2), R(3))],
    objects=[Label('load'), ext(39), op(21, R(1)), ext(3, R(2), 3), op(5), Abs('loop'),
             Label('save'), ext(2, 42, 3), ext(38), op(21, R(3)), op(5), Abs('loop')])

# 10: key 5 plays sound 0 in a loop, key 6 plays it once
chunks[10] = chunk(
    body=[op(19, 5), Abs('looped'), op(19, 6), Abs('once')],
    objects=[Label('looped'), ext(172, 2), ext(5, 0), op(5), Abs('loop'),
             Label('once'), ext(172, 0), ext(5, 0), op(5), Abs('loop')])

# 12: plays sound 0; key 5 ends the game
chunks[12] = chunk(setup=[ext(5, 0)], body=[op(19, 5), Abs('end')], objects=[Label('end'), ext(24)])

# 11: a map of 16-bit cells
chunks[11] = chunk(setup=[CAMERA0], body=[at(100, 150), op(25, 0)])

# 13: interpreter rules, written into the result text
chunks[13] = chunk(setup=[
    op(0, R(1), 7), op(24, R(1), 0),                                    # division by zero: unchanged
    op(0, L(0), 3), xsel(20, 1, L(0), s16(2)), Label('pairs'), s16(1), Off('hit', 'pairs'), s16(2), Off('hit', 'pairs'),
    op(0, R(2), 1), op(5), Abs('table'), Label('hit'), op(0, R(2), 9),  # no pair for 3: runs on
    Label('table'), op(0, R(3), 9), op(37, 5, s16(0), s16(2)), Label('tab'),
    Off('default', 'tab'), Off('end', 'tab'), Off('end', 'tab'), Off('end', 'tab'),
    Label('default'), op(0, R(3), 1),                                   # 5 is out of 0..2: the default
    Label('end'), op(0, 120, 11), bytes([0 | ALL, R(4), R(45)]),        # operand 120 is register 45
    op(0, R(5), 9), bytes([0 | ALL, R(5), 128]),                        # another's local with no target: 0
    result(R(1), R(2), R(3), R(4), R(5))])

put('allscripts1.bin', chunks_file([chunks.get(i, chunks[0]) for i in range(max(chunks) + 1)]))
