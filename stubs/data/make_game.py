#!/usr/bin/env python3
"""Writes the stand-in server's sample script and its resources in the formats the app reads:
scripts/walk.bin (script code), scripts/walk.txt (its string table), resources/sprites.bin
(a SpriteSheet) and resources/font.bin (a BitmapFont). Run from stubs/data."""
import struct, zlib

def chunk(kind, data):
    return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)

def sheet(depth, colors, alphas, frames):
    """frames: lists of rows of palette indexes; one palette (PLTE + tRNS chunks)."""
    palette = chunk(b'PLTE', b''.join(bytes(c) for c in colors)) + chunk(b'tRNS', bytes(alphas))
    records, datas = b'', b''
    for rows in frames:
        w, h = len(rows[0]), len(rows)
        raw = b''
        for row in rows:
            bits = ''.join(format(v, '0%db' % depth) for v in row)
            bits += '0' * (-len(bits) % 8)
            raw += b'\0' + bytes(int(bits[i:i + 8], 2) for i in range(0, len(bits), 8))
        idat = chunk(b'IDAT', zlib.compress(raw))
        ihdr_crc = zlib.crc32(b'IHDR' + struct.pack('>IIBBBBB', w, h, depth, 3, 0, 0, 0)) & 0xffffffff
        records += struct.pack('>HIBB', len(idat), ihdr_crc, w, h)
        datas += idat
    return bytes([0, 0, 0, len(frames), depth]) + struct.pack('>H', len(palette)) + bytes([1]) + palette + records + datas

GLYPHS = {  # 3x5
    '0': '111101101101111', '1': '010110010010111', '2': '111001111100111', '3': '111001111001111',
    '4': '101101111001001', '5': '111100111001111', '6': '111100111101111', '7': '111001010010010',
    '8': '111101111101111', '9': '111101111001111', 'A': '010101111101101', 'B': '110101110101110',
    'C': '011100100100011', 'D': '110101101101110', 'E': '111100110100111', 'F': '111100110100100',
    'G': '011100101101011', 'H': '101101111101101', 'I': '111010010010111', 'J': '001001001101010',
    'K': '101101110101101', 'L': '100100100100111', 'M': '101111111101101', 'N': '110101101101101',
    'O': '010101101101010', 'P': '110101110100100', 'Q': '010101101110011', 'R': '110101110101101',
    'S': '011100010001110', 'T': '111010010010010', 'U': '101101101101111', 'V': '101101101101010',
    'W': '101101111111101', 'X': '101101010101101', 'Y': '101101010010010', 'Z': '111001010100111'}

def glyph(ch):
    bits = GLYPHS[ch]
    rows = [[0] * 8 for _ in range(12)]
    for y in range(5):
        for x in range(3):
            if bits[y * 3 + x] == '1':
                for dy in (0, 1):
                    for dx in (0, 1):
                        rows[1 + 2 * y + dy][1 + 2 * x + dx] = 1
    return rows

chars = '0123456789' + 'ABCDEFGHIJKLMNOPQRSTUVWXYZ'
font_sheet = sheet(1, [(0, 0, 0), (200, 0, 0)], [0, 255], [glyph(c) for c in chars])
open('resources/font.bin', 'wb').write(bytes([2, ord('0'), 10, ord('A'), 26]) + font_sheet)

papaya = [[0 if (x - 7.5) ** 2 + (y - 7.5) ** 2 > 56 else 1 if (x - 7.5) ** 2 + (y - 7.5) ** 2 > 36 else 2
           if (x - 7.5) ** 2 + (y - 7.5) ** 2 > 4 else 3 for x in range(16)] for y in range(16)]
open('resources/sprites.bin', 'wb').write(sheet(2, [(0, 0, 0), (0, 140, 0), (255, 160, 0), (60, 30, 0)], [0, 255, 255, 255], [papaya]))

# ---- the script ----
code, labels, fixups = bytearray(), {}, []

def op(*bs):
    for b in bs:
        code.extend(b if isinstance(b, bytes) else bytes([b & 0xff]))

def short(v):
    return struct.pack('<h', v)

def push(v):
    if isinstance(v, str):
        op(34, short(len(v)), v.encode())
    elif -128 <= v < 128:
        op(48, v)
    else:
        op(31, struct.pack('<i', v))

def load(slot): op(32, short(slot))
def store(slot): op(27, short(slot))
def call(fid, argc, keep=False):
    op(46, fid, argc)
    if not keep:
        op(1)

def jump_if_false(label):  # pops
    op(37); fixups.append((len(code), label)); op(short(0))

def jump_if_true(label):  # pops
    op(36); fixups.append((len(code), label)); op(short(0))

def mark(label): labels[label] = len(code)

X, Y, ANSWER, FONT, SHEET, TEMP = 4, 5, 6, 7, 8, 9
name = b'paint'
header = short(1) + short(len(name)) + name + short(3)

# top level: define paint, ask for the resources, place the sprite
op(52); fixups.append((len(code), 'paint')); op(short(0)); store(3)
push('sprites.bin'); push('font.bin'); call(41, 2)
push(40); store(X); push(60); store(Y)
op(0)

mark('paint')
call(44, 0)
push(0xffffff); call(48, 1)
push(0); push(0); op(39, short(400)); op(39, short(400)); call(56, 4)
for slot, res, make in ((FONT, 'font.bin', 76), (SHEET, 'sprites.bin', 72)):
    load(slot); jump_if_true('have%d' % slot)
    push(res); call(42, 1, True); store(TEMP)
    load(TEMP); jump_if_false('have%d' % slot)
    load(TEMP); call(make, 1, True); store(slot)
    mark('have%d' % slot)
for action, slot, step in ((2, X, -4), (5, X, 4), (1, Y, -4), (6, Y, 4)):  # LEFT RIGHT UP DOWN
    push(action); call(67, 1, True); push(action); call(68, 1, True); op(11)
    jump_if_false('key%d' % action)
    load(slot); push(step); op(11); store(slot)
    mark('key%d' % action)
load(SHEET); jump_if_false('nosprite')
load(SHEET); push(0); push(0); load(X); load(Y); call(65, 5)
mark('nosprite')
load(ANSWER); jump_if_true('asked')
push(0); push(20); push(22); call(88, 3, True); store(TEMP)
load(TEMP); push(-1000000); op(45); jump_if_false('asked')
load(TEMP); store(ANSWER)
mark('asked')
push(0); call(48, 1)
load(FONT); jump_if_false('nofont')
load(FONT); call(59, 1)
push('PAPAYA'); push(4); push(4); call(62, 3)
load(ANSWER); jump_if_false('nofont')
push('SUM '); load(ANSWER); call(7, 1, True); op(11); push(4); push(20); call(62, 3)
mark('nofont')
push(8); call(68, 1, True); jump_if_false('nofire')  # FIRE
push('home.html'); call(97, 1)
mark('nofire')
call(70, 0)
push(0); op(24)

for at, label in fixups:
    # offsets count from just after the two offset bytes
    code[at:at + 2] = short(labels[label] - (at + 2))
open('scripts/walk.bin', 'wb').write(header + bytes(code))
open('scripts/walk.txt', 'w').write('sum\n')
