#!/usr/bin/env python3
"""Writes the game's resource files from the plain-text sources beside this script.

Usage: python3 data/generate.py OUTDIR   (Maven runs it in generate-resources)

Output, at the jar root: l0_0 (texts) and r1, r4, r5, r6, r7 (images, sounds, tables, maps,
animations, the menu flow), each a group container as GameCanvas.loadResource and
extractResource read it, big-endian: u32 file size, u32 entry count, one u32 file offset per
entry, then the entries. Resource id = group << 16 | entry index.

Sources: strings.txt, menu.txt, tables.txt, art.txt, anims.txt, terrain.txt, and maps/NN.txt,
battle map NN of GameScreen.mapIds ('.' open water, 'o' island, '^' rock).
"""
import os
import struct
import sys
import zlib

HERE = os.path.dirname(os.path.abspath(__file__))
MAP_IDS = [327697, 327698, 327699, 327700] + list(range(393216, 393234))
MENU_ID, TERRAIN_ID, IMAGE_TABLE_ID, STRING_TABLE_ID = 458752, 458753, 458781, 458779
SLOT_COUNT = 367                # ScreenDraw.images slots (GameScreen's slotCount)
SLOT_ART_FIRST = 4 << 16 | 36   # the slots' images go to r4, after the intro's entries
MENU_TEXT_FIRST = 1300          # ids given to the texts written in menu.txt
NODES = {"item": range(0, 19), "sub": range(19, 32), "pair": range(32, 39)}  # fixed by TitleScreen


def lines(name):
    """The file's lines, without comments and blank lines."""
    with open(os.path.join(HERE, name), encoding="utf-8") as f:
        return [l.rstrip("\n") for l in f if l.strip() and not l.lstrip().startswith("#")]


def numbers(words):
    """Integers, with A..B ranges expanded."""
    out = []
    for w in words:
        a, _, b = w.partition("..")
        out.extend(range(int(a), int(b or a) + 1))
    return out


def utf(text):
    """DataOutputStream.writeUTF: u16 length, then modified UTF-8."""
    b = bytearray()
    for c in map(ord, text):
        if 0 < c < 0x80:
            b.append(c)
        elif c < 0x800:
            b += bytes([0xC0 | c >> 6, 0x80 | c & 0x3F])
        else:
            b += bytes([0xE0 | c >> 12, 0x80 | c >> 6 & 0x3F, 0x80 | c & 0x3F])
    return struct.pack(">H", len(b)) + bytes(b)


def png(w, h, rgb):
    """A w x h PNG of one colour."""
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    row = b"\0" + bytes.fromhex(rgb) * w
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(row * h, 9)) + chunk(b"IEND", b""))


def midi():
    """One beat of silence: a tempo event, then the end of the track."""
    track = b"\x00\xff\x51\x03\x07\xa1\x20\x60\xff\x2f\x00"
    return b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", len(track)) + track


def int_array(values):
    """GameScreen2.readIntArray: a skipped s16, s16 count, count x s32."""
    return struct.pack(">hh%di" % len(values), 0, len(values), *values)


def container(entries):
    """Group container of a dict index -> bytes; missing indices are empty entries."""
    count = max(entries) + 1
    offset = 8 + 4 * count
    offsets, body = [], b""
    for i in range(count):
        offsets.append(offset + len(body))
        body += entries.get(i, b"")
    return struct.pack(">II%dI" % count, offset + len(body), count, *offsets) + body


def s16(v):
    return v - 0x10000 if v & 0x8000 else v


def images(n):
    """n images, none of them: id -1, kind 0."""
    return struct.pack(">ib", -1, 0) * n


def soft_key(spec):
    """SLOT, SLOT:LINK or -: s8 slot, u8 link (255 none)."""
    slot, _, link = spec.partition(":")
    return struct.pack(">bB", -1 if slot == "-" else int(slot), int(link or 255))


def widget(words, texts):
    """One item of a menu node; links are u8, 255 for none."""
    kind = words[0]
    art = images(3)
    if words[2:3] == ["anim"]:
        # An animation (image kind 2, built by Animator.buildFrames) for each of the 3 states.
        art, words = struct.pack(">ib", int(words[3]), 2) * 3, words[:2]
    link = [255 if w == "-" else int(w) for w in words[1:]]
    if kind == "button":
        return struct.pack(">bi", 0, texts[0]) + art + bytes(link)
    if kind == "options":
        options = texts[1:]
        return (struct.pack(">bi", 1, texts[0]) + images(4) + struct.pack(">b%di" % len(options), len(options), *options)
                + images(len(options)) + bytes(link))
    if kind == "range":
        return struct.pack(">bi", 2, texts[0]) + images(4) + bytes(link[1:] + link[:1])
    if kind == "text":
        return struct.pack(">bi", 4, texts[0]) + images(1)
    assert kind == "off", "unknown item " + kind
    return struct.pack(">bi", 4, -1) + images(1)


def animation(w, h, frames):
    """Animator's layout: u8 image count (none here), u16 n, n x s16, the sequence as
    SpriteAnimation reads it: origin 0, 0, w, h, frame count, loop flag 0; per frame its part
    table's index, its time, the colour 0xFF808080 (drawn as it is) and 2 unused; then each
    frame's part table: no skipped entries, the part count, the parts (type, colour, 4 values)."""
    seq = [0, 0, w, h, len(frames), 0]
    table = 6 + 6 * len(frames)
    parts = []
    for ms, shapes in frames:
        assert ms > 0, "a frame needs a time"
        seq += [table + len(parts), ms, s16(0xFF80), s16(0x8080), 0, 0]
        parts += [0, len(shapes)]
        for kind, *values in shapes:
            colour = 0xFF000000 | int(values[4], 16)
            parts += [{"fill": 2, "rect": 3, "line": 4}[kind], s16(colour >> 16), s16(colour & 0xFFFF)]
            parts += [int(v) for v in values[:4]]
    seq += parts
    return struct.pack(">BH%dh" % len(seq), 0, len(seq), *seq)


class Data:
    def __init__(self):
        self.res = {}       # resource id -> bytes
        self.texts = {}     # string id -> text
        for line in lines("strings.txt"):
            sid, text = line.split("\t", 1)
            assert int(sid) not in self.texts, "text %s given twice" % sid
            self.texts[int(sid)] = text

    def put(self, rid, data):
        assert rid not in self.res, "resource %d written twice" % rid
        self.res[rid] = data

    def text_id(self, text):
        """The string id of a text written in menu.txt; - is -1, no text."""
        text = text.strip()
        if text == "-":
            return -1
        for sid in range(MENU_TEXT_FIRST, max(self.texts) + 1):
            if self.texts.get(sid) == text:
                return sid
        sid = max(MENU_TEXT_FIRST - 1, max(self.texts)) + 1
        self.texts[sid] = text
        return sid

    def tables(self):
        tables = {}
        for line in lines("tables.txt"):
            words = line.split()
            if not line[0].isspace():
                name = words.pop(0)
                tables[name] = []
            tables[name] += numbers(words)
        for sid in tables[str(STRING_TABLE_ID)]:
            assert sid == -1 or sid in self.texts, "table %d names text %d, which has none" % (STRING_TABLE_ID, sid)
        for rid in tables.pop("sounds"):
            self.put(rid, midi())
        for name, values in tables.items():
            self.put(int(name), int_array(values))

    def art(self):
        slots = [None] * SLOT_COUNT
        for line in lines("art.txt"):
            kind, where, size, colour = line.split()[:4]
            w, h = map(int, size.split("x"))
            if kind == "image":
                self.put(int(where), png(w, h, colour))
            else:
                for s in numbers([where]):
                    slots[s] = (w, h, colour)
        ids = {}
        for art in slots:
            if art not in ids:
                ids[art] = SLOT_ART_FIRST + len(ids)
                self.put(ids[art], png(*art))
        self.put(IMAGE_TABLE_ID, int_array([ids[art] for art in slots]))

    def anims(self):
        anims = []
        for line in lines("anims.txt"):
            words = line.split()
            if words[0] == "anim":
                anims.append((int(words[1]), int(words[2]), int(words[3]), []))
            else:
                shapes = [p.split() for p in line.split(None, 2)[2].split(";")]
                anims[-1][3].append((int(words[1]), shapes))
        for rid, w, h, frames in anims:
            self.put(rid, animation(w, h, frames))

    def maps(self):
        for i, rid in enumerate(MAP_IDS):
            rows = lines("maps/%02d.txt" % i)
            h, w = len(rows), len(rows[0])
            assert h <= 15 and w <= 32 and all(len(r) == w for r in rows), "map %d: bad size" % i
            raw = [{".": 0, "o": 16, "^": 32}[c] for r in rows for c in r]
            # Then the (2h) x (2w) half-squares, each {first, second}: no decorations, all -1.
            self.put(rid, struct.pack(">ii%di" % (w * h), w, h, *raw) + struct.pack(">i", -1) * (8 * w * h))

    def terrain(self):
        rows = lines("terrain.txt")
        assert len(rows) == 20 and all(len(r) == 20 for r in rows), "terrain: 20 rows of 20"
        self.put(TERRAIN_ID, bytes(0 if c == "." else int(c, 16) for r in rows for c in r))

    def menu(self):
        """The menu flow as TileMap.load and buildItem read it."""
        links, groups, records, widgets, start = {}, {}, {}, {}, None
        for line in lines("menu.txt"):
            head, bar, texts = line.partition("|")
            words = head.split()
            texts = [self.text_id(t) for t in texts.split("|")] if bar else []
            if line[0].isspace():
                widgets[node].append(widget(words, texts))
            elif words[0] == "start":
                start = int(words[1])
            elif words[0] == "link":
                links[int(words[1])] = 0xFFFF if words[2] == "-" else int(words[2])
            else:
                kind, node, group = words[0], int(words[1]), int(words[2])
                assert node in NODES[kind] and node not in groups, "node %d: bad number" % node
                groups[node] = group
                if kind == "item":
                    # type (0 list, 1 page), style, flags, the title with no image centred, soft keys
                    records[node] = struct.pack(">bbbi", *(int(w) for w in words[3:6]), texts[0]) + images(1)
                    records[node] += struct.pack(">b", 1) + soft_key(words[6]) + soft_key(words[7])
                    widgets[node] = []
                else:
                    targets = [int(w) for w in words[3:]]
                    records[node] = bytes(([len(targets)] if kind == "sub" else []) + targets)
        count = sum(len(r) for r in NODES.values())
        top = max(links) + 1
        head = 2 + 2 * top + 4 + 3 * count + 1
        body, offsets = b"", []
        for node in range(count):
            if node in widgets:
                rec = struct.pack(">b", len(widgets[node])) + records[node] + b"".join(widgets[node])
            elif node in records:
                rec = records[node]
            elif node in NODES["item"]:
                rec = struct.pack(">bbbbi", 0, 0, 0, 0, -1) + images(1) + struct.pack(">bbBbB", 0, -1, 255, -1, 255)
            else:
                rec = b"\0" if node in NODES["sub"] else b"\xff\xff"
            offsets.append(head + len(body))
            body += rec
        assert head + len(body) < 0x8000, "menu flow too long for its offsets"
        out = struct.pack(">BB%dHB" % top, top, 0, *[links.get(l, 0xFFFF) for l in range(top)] + [0])
        out += bytes(len(r) for r in NODES.values())
        out += struct.pack(">%db%dHB" % (count, count), *[groups.get(n, -1) for n in range(count)] + offsets + [start])
        self.put(MENU_ID, out + body)

    def write(self, outdir):
        os.makedirs(outdir, exist_ok=True)
        # Every id up to the last one has a text, since an empty entry would make readUTF fail.
        files = {"l0_0": {sid: utf(self.texts.get(sid, "")) for sid in range(max(self.texts) + 1)}}
        for rid, data in self.res.items():
            files.setdefault("r%d" % (rid >> 16), {})[rid & 0xFFFF] = data
        for name, entries in files.items():
            with open(os.path.join(outdir, name), "wb") as f:
                f.write(container(entries))

def main():
    data = Data()
    data.menu()
    data.tables()
    data.art()
    data.anims()
    data.maps()
    data.terrain()
    data.write(sys.argv[1])


if __name__ == "__main__":
    main()
