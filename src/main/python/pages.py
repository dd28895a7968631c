"""The engine's page model: one PDF page read into lines, tables, images, shapes and pictures."""
import bisect
import re
from collections import Counter
from dataclasses import dataclass, field, replace

import fitz

TEXT_FLAGS = fitz.TEXT_PRESERVE_LIGATURES | fitz.TEXT_PRESERVE_WHITESPACE | fitz.TEXT_MEDIABOX_CLIP
RTL_LETTERS = re.compile("[\u0590-\u08ff\ufb1d-\ufdff\ufe70-\ufefc]")
LTR_LETTERS = re.compile("[A-Za-z\u00c0-\u024f]")
SUBSET = re.compile(r"^[A-Z]{6}\+")
THIN = 3.0  # pt: a rect at most this thick is a ruling
GAP = 2.0  # pt: rulings this close meet, boundaries this close are one


@dataclass
class Line:
    x0: float
    y0: float
    x1: float
    y1: float
    text: str
    size: float
    bold: bool = False
    italic: bool = False
    color: str = "000000"
    font: str = "Arial"
    rtl: bool = False
    heading: int = 0


@dataclass
class Table:
    x0: float
    y0: float
    x1: float
    y1: float
    cols: list
    rows: list
    cells: list
    lines: list

    def grid(self):
        """The table's lines per cell: nrows lists of ncols lists of Line."""
        out = [[[] for _ in self.cols[1:]] for _ in self.rows[1:]]
        for ln in self.lines:
            cx, cy = (ln.x0 + ln.x1) / 2, (ln.y0 + ln.y1) / 2
            out[_slot(self.rows, cy)][_slot(self.cols, cx)].append(ln)
        return out


@dataclass
class Image:
    x0: float
    y0: float
    x1: float
    y1: float
    data: bytes
    ext: str
    w: int
    h: int


@dataclass
class Shape:
    x0: float
    y0: float
    x1: float
    y1: float
    paths: list
    fill: str = None
    stroke: str = None
    width: float = 0.0
    fill_opacity: float = 1.0
    stroke_opacity: float = 1.0


@dataclass
class Page:
    index: int
    width: float
    height: float
    lines: list = field(default_factory=list)
    tables: list = field(default_factory=list)
    images: list = field(default_factory=list)
    shapes: list = field(default_factory=list)
    art: bytes = None
    picture: bytes = None
    scanned: bool = False
    doc: object = field(default=None, repr=False)

    def artwork(self, dpi):
        """PNG of the page's images and drawings without its text: art, or rendered now (doc still open)."""
        return self.art or art_png(self.doc[self.index], dpi)


def read_page(doc, index, opts):
    """Page index of the open fitz document doc, read as opts ask (see the spec)."""
    page = doc[index]
    dpi, m = opts["dpi"], page.rotation_matrix
    out = Page(index, page.rect.width, page.rect.height, doc=doc)
    lines = read_lines(page, opts["origFonts"], m)
    out.scanned = not lines
    if not opts["editable"]:
        out.picture = png(page, dpi)
        return out
    drawings = page.get_drawings() if opts["art"] or opts["tables"] else []
    if opts["tables"]:
        out.tables, used = find_tables(drawings, lines, m)
        lines = [ln for ln in lines if not any(_inside(ln, t) for t in out.tables)]
        drawings = [d for k, d in enumerate(drawings) if k not in used]
    out.lines = lines
    if opts["art"]:
        out.images = read_images(doc, page, m)
        if opts["shapes"]:
            out.shapes = [read_shape(d, m) for d in drawings]
        else:
            out.art = art_png(page, dpi)
    return out


def is_rtl(text):
    return len(RTL_LETTERS.findall(text)) > len(LTR_LETTERS.findall(text))


def stand_in(font, flags):
    name = font.lower()
    if flags & 8 or "mono" in name or "courier" in name:
        return "Courier New"
    if "sans" not in name and (flags & 4 or "times" in name or "serif" in name):
        return "Times New Roman"
    return "Arial"


def read_lines(page, orig_fonts, m):
    out = []
    for block in page.get_text("dict", flags=TEXT_FLAGS)["blocks"]:
        for ln in block.get("lines", ()):
            text = "".join(s["text"] for s in ln["spans"]).strip()
            if not text:
                continue
            main = max(ln["spans"], key=lambda s: len(s["text"].strip()))
            name, flags = SUBSET.sub("", main["font"]), main["flags"]
            low = name.lower()
            out.append(Line(
                *(fitz.Rect(ln["bbox"]) * m), text, round(main["size"], 1),
                bool(flags & 16) or any(w in low for w in ("bold", "black", "heavy")),
                bool(flags & 2) or "italic" in low or "oblique" in low,
                "%06X" % main["color"], name if orig_fonts else stand_in(name, flags), is_rtl(text)))
    return out


def _merge(values):
    out = []
    for v in sorted(values):
        if not out or v - out[-1] > GAP:
            out.append(v)
    return out


def root(parent, i):
    """Union-find: the root of i's set in parent, halving the path on the way."""
    while parent[i] != i:
        parent[i] = parent[parent[i]]
        i = parent[i]
    return i


def _slot(bounds, v):
    return min(max(bisect.bisect(bounds, v) - 1, 0), len(bounds) - 2)


def _inside(ln, box):
    cx, cy = (ln.x0 + ln.x1) / 2, (ln.y0 + ln.y1) / 2
    return box.x0 <= cx <= box.x1 and box.y0 <= cy <= box.y1


def _rulings(drawings, m):
    """Rulings, horizontal (y, x0, x1, k) and vertical (x, y0, y1, k), of the drawings k made only
    of lines and rects."""
    hs, vs = [], []
    for k, d in enumerate(drawings):
        rects = []
        for item in d["items"]:
            if item[0] == "l":
                rects.append(fitz.Rect(item[1], item[2]).normalize() * m)
            elif item[0] == "re" and (d.get("fill") is None or min(item[1].width, item[1].height) <= THIN):
                rects.append(item[1] * m)
            else:
                break
        else:
            for r in rects:
                if r.height <= THIN and r.width > THIN:
                    hs.append(((r.y0 + r.y1) / 2, r.x0, r.x1, k))
                elif r.width <= THIN and r.height > THIN:
                    vs.append(((r.x0 + r.x1) / 2, r.y0, r.y1, k))
                elif r.width > THIN:
                    hs += [(r.y0, r.x0, r.x1, k), (r.y1, r.x0, r.x1, k)]
                    vs += [(r.x0, r.y0, r.y1, k), (r.x1, r.y0, r.y1, k)]
    return hs, vs


def find_tables(drawings, lines, m):
    """Ruled tables: grids of crossing rulings with at least 2 rows and 2 columns.
    Returns the tables and the indices of the drawings that made them."""
    hs, vs = _rulings(drawings, m)
    parent = list(range(len(hs) + len(vs)))

    for i, (y, hx0, hx1, _) in enumerate(hs):
        for j, (x, vy0, vy1, _) in enumerate(vs):
            if hx0 - GAP <= x <= hx1 + GAP and vy0 - GAP <= y <= vy1 + GAP:
                parent[root(parent, i)] = root(parent, len(hs) + j)
    groups = {}
    for i, seg in enumerate(hs + vs):
        groups.setdefault(root(parent, i), ([], []))[i >= len(hs)].append(seg)
    tables, used = [], set()
    for h, v in groups.values():
        rows, cols = _merge(s[0] for s in h), _merge(s[0] for s in v)
        if len(rows) < 3 or len(cols) < 3:
            continue
        t = Table(cols[0], rows[0], cols[-1], rows[-1], cols, rows, [], [])
        t.lines = [ln for ln in lines if _inside(ln, t)]
        t.cells = [["\n".join(ln.text for ln in cell) for cell in row] for row in t.grid()]
        tables.append(t)
        used.update(s[3] for s in h + v)
    return tables, used


def image_file(doc, xref, smask):
    """The image's file bytes, ext, width and height: as stored when JPEG/PNG, else PNG."""
    info = doc.extract_image(xref)
    if info and info["ext"] in ("png", "jpeg") and not smask and info["colorspace"] <= 3:
        return info["image"], info["ext"].replace("jpeg", "jpg"), info["width"], info["height"]
    pix = fitz.Pixmap(doc, xref)
    if pix.colorspace and pix.colorspace.n > 3:
        pix = fitz.Pixmap(fitz.csRGB, pix)
    if smask:
        mask = fitz.Pixmap(doc, smask)
        if (mask.width, mask.height) != (pix.width, pix.height):
            mask = fitz.Pixmap(mask, pix.width, pix.height, None)
        pix = fitz.Pixmap(pix, mask)
    return pix.tobytes("png"), "png", pix.width, pix.height


def read_images(doc, page, m):
    out = []
    for info in page.get_images(full=True):
        rects = [r * m for r in page.get_image_rects(info[0]) if not r.is_empty]
        if rects:
            data, ext, w, h = image_file(doc, info[0], info[1])
            out += [Image(*r, data, ext, w, h) for r in rects]
    return out


def _hex(rgb):
    return None if rgb is None else "%02X%02X%02X" % tuple(round(c * 255) for c in rgb[:3])


def read_shape(d, m):
    paths, last = [], None
    for item in d["items"]:
        if item[0] in ("re", "qu"):
            q = (item[1].quad if item[0] == "re" else item[1]) * m
            pts = [tuple(p) for p in (q.ul, q.ur, q.lr, q.ll)]
            paths.append({"segs": [("l", pts[i], pts[(i + 1) % 4]) for i in range(4)], "closed": True})
            last = None
            continue
        pts = [tuple(p * m) for p in item[1:]]
        if last is None or abs(pts[0][0] - last[0]) + abs(pts[0][1] - last[1]) > 0.01:
            paths.append({"segs": [], "closed": False})
        paths[-1]["segs"].append((item[0], *pts))
        last = pts[-1]
    for p in paths:
        start, end = p["segs"][0][1], p["segs"][-1][-1]
        p["closed"] = p["closed"] or bool(d.get("closePath")) or start == end
    fill_op, stroke_op = (1.0 if d.get(k) is None else d[k] for k in ("fill_opacity", "stroke_opacity"))
    return Shape(*(d["rect"] * m), paths, _hex(d.get("fill")), _hex(d.get("color")), d.get("width") or 0.0,
                 fill_op, stroke_op)


def png(page, dpi):
    return page.get_pixmap(dpi=dpi).tobytes("png")


def art_png(page, dpi):
    """The page rendered without its text: a copy of it with all text redacted."""
    tmp = fitz.open()
    tmp.insert_pdf(page.parent, from_page=page.number, to_page=page.number)
    copy = tmp[0]
    copy.add_redact_annot(copy.rect, fill=False)
    copy.apply_redactions(images=fitz.PDF_REDACT_IMAGE_NONE)
    return png(copy, dpi)


def set_headings(all_pages):
    """Heading levels for all pages' lines against the document's body size (most common by characters)."""
    sizes = Counter()
    for p in all_pages:
        for ln in p.lines + [ln for t in p.tables for ln in t.lines]:
            sizes[round(ln.size * 2) / 2] += len(ln.text)
    if not sizes:
        return
    body = sizes.most_common(1)[0][0]
    for p in all_pages:
        for ln in p.lines:
            ln.heading = 1 if ln.size >= body * 1.5 else 2 if ln.size >= body * 1.2 else 0


def _same_style(a, b):
    return (abs(a.size - b.size) < 0.5 and (a.bold, a.italic, a.color, a.font, a.rtl, a.heading)
            == (b.bold, b.italic, b.color, b.font, b.rtl, b.heading))


def paragraphs(page):
    """The page's lines joined into paragraphs: consecutive lines of one style, closely spaced."""
    out, prev = [], None
    for ln in page.lines:
        if prev and _same_style(prev, ln) and -0.5 * ln.size < ln.y0 - prev.y1 < 0.4 * ln.size:
            p = out[-1]
            out[-1] = replace(p, x0=min(p.x0, ln.x0), y0=min(p.y0, ln.y0), x1=max(p.x1, ln.x1),
                              y1=max(p.y1, ln.y1), text=p.text + " " + ln.text)
        else:
            out.append(replace(ln))
        prev = ln
    return out


def ordered(page, lines):
    """lines (in reading order) with the page's tables put in by their top edge."""
    out, tables = [], sorted(page.tables, key=lambda t: t.y0)
    for ln in lines:
        while tables and tables[0].y0 <= ln.y0:
            out.append(tables.pop(0))
        out.append(ln)
    return out + tables
