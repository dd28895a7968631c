"""Writes one self-contained HTML page previewing a converted .docx, .pptx, .xlsx or .idml file."""
import base64
import html
import os
import posixpath
import re
import zipfile
import xml.etree.ElementTree as ET
from urllib.parse import unquote

E = html.escape
EMU = 12700.0
NONE = ET.Element("none")
RTL = ' dir="rtl"'
CSS = ("body{margin:0;padding:8px;background:#777;font-family:sans-serif}.cap{color:#eee;font-size:12px;"
       "text-align:center;margin:12px}.pg,.sh{background:#fff;color:#000;margin:auto}.sh{overflow:auto;"
       "width:fit-content;max-width:100%}.pg{position:relative;overflow:hidden;isolation:isolate}.b{position:"
       "absolute}.b>*{position:absolute;left:0;top:0;width:100%;height:100%;overflow:visible}.p{min-height:1em;"
       "white-space:pre-wrap;line-height:1.2}.nw .p{white-space:pre}table{border-collapse:collapse}"
       "td{border:1px solid #aaa;padding:1px 3px;vertical-align:top}")


def _xml(data):
    root = ET.fromstring(data)
    for e in root.iter():
        e.tag = e.tag.rsplit("}", 1)[-1]
        e.attrib = {("r:" if "/relationships}" in k else "") + k.rsplit("}", 1)[-1]: v for k, v in e.attrib.items()}
    return root


def _read(z, name, xml=False):
    try:
        return _xml(z.read(name)) if xml else z.read(name)
    except KeyError:
        return NONE if xml else None


def _find(el, path):
    x = el.find(path)
    return NONE if x is None else x


def _n(v, d=0.0):
    try:
        return float(v)
    except (TypeError, ValueError):
        return d


def _on(el):
    return el is not None and el.get("val", "1") not in ("0", "false", "off")


def _hex(v):
    return "#" + v[-6:] if isinstance(v, str) and re.fullmatch(r"([0-9A-Fa-f]{2})?[0-9A-Fa-f]{6}", v) else None


def _bg(color):
    return f"background:{color}" if color else ""


def _u(v):
    return f"calc(var(--u)*{v:.5g})"


def _rels(z, part):
    d, f = posixpath.split(part)
    return {r.get("Id"): posixpath.normpath(posixpath.join(d, r.get("Target", ""))).lstrip("/")
            for r in _read(z, f"{d}/_rels/{f}.rels", True)}


def _img(data, style=""):
    kind = data and ("png" if data[:4] == b"\x89PNG" else "jpeg" if data[:2] == b"\xff\xd8" else
                     "gif" if data[:4] == b"GIF8" else "webp" if data[8:12] == b"WEBP" else None)
    return f'<img style="{style}" src="data:image/{kind};base64,{base64.b64encode(data).decode()}">' if kind else ""


def _span(text, p, unit):
    s = (f"font-size:{unit(p['sz'])};" if p.get("sz") else "") + ("font-weight:bold;" if p.get("b") else "")
    s += ("font-style:italic;" if p.get("i") else "") + (f"color:{p['color']}" if p.get("color") else "")
    return f'<span style="{s}">{E(text)}</span>' if text else ""


def _para(inner, text, rtl, align, size):
    m = re.search(r"[^\W\d_]", text)
    rtl = rtl or bool(m and ("\u0590" <= m.group() <= "\u08ff" or "\ufb1d" <= m.group() <= "\ufefc"))
    return f'<div class="p"{RTL if rtl else ""} style="text-align:{align or "start"};font-size:{size}">{inner}</div>'


def _table(rows, widths=()):
    head = f'<table style="table-layout:fixed;width:{_u(sum(widths))}">' if widths else "<table>"
    return head + "".join(f'<col style="width:{_u(w)}">' for w in widths) + "".join("<tr>" + "".join(
        f'<td dir="auto" colspan="{int(_n(cs, 1))}" rowspan="{int(_n(rs, 1))}">{h}</td>' for h, cs, rs in r)
        + "</tr>" for r in rows) + "</table>"


def _page(label, w, h, body, style=""):
    return (f'<div class="cap">{label}</div><div class="pg" style="--u:min(calc((100vw - 24px)/{w:.5g}),'
            f'1.3333px);width:{_u(w)};height:{_u(h)};{style}">{body}</div>')


def _box(x, y, w, h, inner, style=""):  # at least 1pt each way, so that a line's svg is still painted
    return (f'<div class="b" style="left:{_u(x)};top:{_u(y)};width:{_u(max(w, 1))};height:{_u(max(h, 1))};'
            f'{style}">{inner}</div>')


def _svg(vb, d, fill, stroke, sw):
    return (f'<svg viewBox="{vb}" preserveAspectRatio="none"><path d="{d}" fill="{fill or "none"}" stroke="'
            f'{stroke or "none"}" vector-effect="non-scaling-stroke" style="stroke-width:{_u(sw)}"/></svg>')


def _docx(z):
    rels, sty = _rels(z, "word/document.xml"), _read(z, "word/styles.xml", True)
    sty = {x.get("styleId"): x for x in sty.iter("style")}
    body = _find(_xml(z.read("word/document.xml")), "body")
    margin = _find(body, "sectPr/pgMar")

    def rpr(r, d):
        d = dict(d)
        for c in r:
            if c.tag in ("b", "i"):
                d[c.tag] = _on(c)
            elif c.tag in ("sz", "color"):
                d[c.tag] = _n(c.get("val"), 22) / 2 if c.tag == "sz" else _hex(c.get("val"))
        return d

    def walk(el):
        for c in el:
            if c.tag not in ("Fallback", "pPr", "rPr"):
                yield c
                if c.tag not in ("anchor", "txbxContent"):
                    yield from walk(c)

    def anchor(a):  # a floating drawing, placed on the page like a slide shape
        x, y = (_n(_find(a, k).findtext("posOffset")) / EMU +
                (0 if _find(a, k).get("relativeFrom") == "page" else _n(margin.get(side)) / 20)
                for k, side in (("positionH", "left"), ("positionV", "top")))
        html_ = _shapes(z, rels, _find(a, "graphic/graphicData"), (x, y, 1 / EMU, 1 / EMU),
                        lambda e: blocks(_find(e, "txbx/txbxContent")))
        behind = a.get("behindDoc") in ("1", "true")
        return f'<div style="position:absolute;left:0;top:0;z-index:-1">{html_}</div>' if behind else html_

    def para(p):
        ppr, out, text, brk, ext = _find(p, "pPr"), [], "", None, None
        style = sty.get(_find(ppr, "pStyle").get("val", "Normal"), NONE)
        pp = {c.tag: c for x in (_find(style, "pPr"), ppr) for c in x}
        cur = rp = rpr(_find(style, "rPr"), {})
        for c in walk(p):
            if c.tag == "r":
                cur = rpr(_find(c, "rPr"), rp)
            elif c.tag == "t" and c.text:
                out.append(_span(c.text, cur, _u))
                text += c.text
            elif c.tag == "tab":
                out.append("\t")
            elif c.tag in ("br", "cr") and c.get("type") == "page":
                brk = "after" if out else "before"
            elif c.tag in ("br", "cr"):
                out.append("<br>")
            elif c.tag == "extent":
                ext = _n(c.get("cx")) / EMU
            elif c.tag in ("blip", "imagedata"):
                data = _read(z, rels.get(c.get("r:embed") or c.get("r:id"), ""))
                out.append(_img(data, f"width:{_u(ext)}" if ext else ""))
            elif c.tag == "anchor":
                out.append(anchor(c))
            elif c.tag == "txbxContent":
                out.append(blocks(c))
        jc = {"both": "justify", "center": "center", "right": "right", "end": "end"}.get(pp.get("jc", NONE).get("val"))
        return (_para("".join(out), text, _on(pp.get("bidi")), jc, _u(rp.get("sz", 11))),
                "before" if _on(pp.get("pageBreakBefore")) else brk, ppr.find("sectPr"))

    def items(el):
        for c in el:
            yield from items(c) if c.tag in ("sdt", "sdtContent", "customXml") else [c]

    def blocks(el):
        return "".join(para(c)[0] if c.tag == "p" else table(c) if c.tag == "tbl" else "" for c in items(el))

    def table(t):
        rows = [[(blocks(tc), _find(tc, "tcPr/gridSpan").get("val"), 1) for tc in tr.findall("tc")]
                for tr in t.findall("tr")]
        return _table(rows, [_n(c.get("w")) / 20 for c in t.findall("tblGrid/gridCol")])

    pages, cur = [], ""
    for c in items(body):
        h, brk, sect = para(c) if c.tag == "p" else (table(c) if c.tag == "tbl" else "", None, None)
        if brk == "before" and cur:
            pages, cur = pages + [(cur, None)], ""
        cur += h
        if brk == "after" or sect is not None:
            pages, cur = pages + [(cur, sect)], ""
    sect, out = _find(body, "sectPr"), []
    for h, s in reversed(pages + [(cur, None)] if cur or not pages else pages):
        sect = sect if s is None else s  # a section's sectPr, at its end, sizes the pages before it
        size, m = _find(sect, "pgSz"), _find(sect, "pgMar")
        w, hh = _n(size.get("w"), 11906) / 20, _n(size.get("h"), 16838) / 20
        pad = " ".join(_u(_n(m.get(k), 1440) / 20) for k in ("top", "right", "bottom", "left"))
        out.insert(0, (w, hh, f'<div style="padding:{pad}">{h}</div>', f"height:auto;min-height:{_u(hh)}"))
    return [_page(f"Page {i}", *p) for i, p in enumerate(out, 1)]


def _clr(el):
    return _hex(_find(el, "solidFill/srgbClr").get("val") or _find(el, "solidFill/sysClr").get("lastClr"))


def _pparas(el):
    out = ""
    for p in _find(el, "txBody").findall("p"):
        spans, text = "", ""
        for r in p:
            rp, t = _find(r, "rPr"), r.findtext("t") or ""
            spans += "<br>" if r.tag == "br" else _span(t, {
                "sz": _n(rp.get("sz"), 1800) / 100, "b": rp.get("b") in ("1", "true"),
                "i": rp.get("i") in ("1", "true"), "color": _clr(rp)}, _u)
            text += t
        pp = _find(p, "pPr")
        al = {"ctr": "center", "r": "right", "just": "justify"}.get(pp.get("algn"))
        out += _para(spans, text, pp.get("rtl") in ("1", "true"), al,
                     _u(_n(_find(p, "endParaRPr").get("sz"), 1800) / 100))
    return out


def _shapes(z, rels, tree, m, text=None):
    """Slide shapes (or a docx drawing's, with text for its text boxes) as boxes; m maps EMU to page points."""
    out = ""
    ox, oy, sx, sy = m
    for e in tree:
        group = e.tag in ("grpSp", "wgp")
        xf = _find(e, "grpSpPr/xfrm" if group else "xfrm" if e.tag == "graphicFrame" else "spPr/xfrm")
        off, ext = _find(xf, "off"), _find(xf, "ext")
        x, y = ox + _n(off.get("x")) * sx, oy + _n(off.get("y")) * sy
        w, h = _n(ext.get("cx")) * sx, _n(ext.get("cy")) * sy
        sp, inner, st = _find(e, "spPr"), "", ""
        fill, ln, lw = _clr(sp), _clr(_find(sp, "ln")), _n(_find(sp, "ln").get("w"), 9525) / EMU
        if group:
            co, ce = _find(xf, "chOff"), _find(xf, "chExt")
            gx, gy = w / (_n(ce.get("cx")) or 1 / sx), h / (_n(ce.get("cy")) or 1 / sy)
            out += _shapes(z, rels, e, (x - _n(co.get("x")) * gx, y - _n(co.get("y")) * gy, gx, gy), text)
        elif e.tag == "cxnSp" or _find(sp, "prstGeom").get("prst") == "line":
            flip = (xf.get("flipH") == "1") != (xf.get("flipV") == "1")
            inner = _svg("0 0 1 1", "M0 1L1 0" if flip else "M0 0L1 1", None, ln or "#000", lw)
        elif sp.find("custGeom") is not None:
            for path in sp.iter("path"):
                d = "".join({"moveTo": "M", "lnTo": "L", "cubicBezTo": "C", "quadBezTo": "Q", "close": "Z"}.get(
                    c.tag, "") + " ".join(f'{_n(q.get("x")):g},{_n(q.get("y")):g}' for q in c.iter("pt")) for c in path)
                vb = f'0 0 {_n(path.get("w"), _n(ext.get("cx"))) or 1:g} {_n(path.get("h"), _n(ext.get("cy"))) or 1:g}'
                inner += _svg(vb, d, fill if path.get("fill") != "none" else None, ln, lw)
        elif e.tag == "pic":
            inner = _img(_read(z, rels.get(_find(e, "blipFill/blip").get("r:embed"), "")))
        elif e.tag == "graphicFrame":
            inner = _table([[(_pparas(tc), tc.get("gridSpan"), tc.get("rowSpan"))
                             for tc in tr.findall("tc") if not tc.get("hMerge") and not tc.get("vMerge")]
                            for tr in e.iter("tr")], [_n(c.get("w")) / EMU for c in e.iter("gridCol")])
        else:
            st = _bg(fill) + (f";outline:{_u(lw)} solid {ln}" if ln else "")
        bp = _find(e, "bodyPr" if text else "txBody/bodyPr")
        body = text(e) if text else _pparas(e)
        if body:
            pad = " ".join(_u(_n(bp.get(k + "Ins"), d) / EMU) for k, d in
                           (("t", 45720), ("r", 91440), ("b", 45720), ("l", 91440)))
            anchor = {"ctr": "center", "b": "flex-end"}.get(bp.get("anchor"), "start")
            inner += (f'<div class="{"nw" if bp.get("wrap") == "none" else ""}" style="display:flex;flex-direction:'
                      f'column;justify-content:{anchor};box-sizing:border-box;padding:{pad}">{body}</div>')
        if inner or st:
            out += _box(x, y, w, h, inner, st)
    return out


def _pptx(z):
    pres, rels = _xml(z.read("ppt/presentation.xml")), _rels(z, "ppt/presentation.xml")
    size, out = _find(pres, "sldSz"), []
    for i, sid in enumerate(pres.iter("sldId"), 1):
        part = rels[sid.get("r:id")]
        slide = _xml(z.read(part))
        tree = _shapes(z, _rels(z, part), _find(slide, "cSld/spTree"), (0, 0, 1 / EMU, 1 / EMU))
        out.append(_page(f"Slide {i}", _n(size.get("cx"), 9144000) / EMU, _n(size.get("cy"), 6858000) / EMU, tree,
                         _bg(_clr(_find(slide, "cSld/bg/bgPr")))))
    return out


def _xlsx(path):
    import openpyxl
    out = []
    for ws in openpyxl.load_workbook(path).worksheets:
        rows = []
        for row in ws.iter_rows(min_row=ws.min_row, min_col=ws.min_column):
            rows.append([])
            for c in row:
                v, f = c.value, c.font
                v = "" if v is None else f"{v:.10g}" if isinstance(v, float) else str(v)
                style = {"sz": f.sz, "b": f.b, "i": f.i, "color": _hex(getattr(f.color, "rgb", 0))}
                rows[-1].append((_span(v, style, lambda v: f"{v:g}pt"), 1, 1))
        out.append(f'<div class="cap">{E(ws.title)}</div><div class="sh"{RTL if ws.sheet_view.rightToLeft else ""}>'
                   + _table(rows) + "".join(_img(im._data()) for im in getattr(ws, "_images", [])) + "</div>")
    return out


def _mx(e, m=(1, 0, 0, 1, 0, 0)):
    """Composes the element's ItemTransform (a b c d tx ty) with the parent's matrix m."""
    t = [_n(v) for v in e.get("ItemTransform", "").split()]
    a, b, c, d, x, y = t if len(t) == 6 else (1, 0, 0, 1, 0, 0)
    A, B, C, D, X, Y = m
    return a * A + b * C, a * B + b * D, c * A + d * C, c * B + d * D, x * A + y * C + X, x * B + y * D + Y


def _ap(m, x, y):
    return m[0] * x + m[2] * y + m[4], m[1] * x + m[3] * y + m[5]


def _corners(e):
    v = [_n(x) for x in e.get("GeometricBounds", "").split()]  # top left bottom right
    return [(v[1], v[0]), (v[3], v[0]), (v[3], v[2]), (v[1], v[2])] if len(v) == 4 else []


def _bbox(pts):
    x, y = min(p[0] for p in pts), min(p[1] for p in pts)
    return x, y, max(max(p[0] for p in pts) - x, 1), max(max(p[1] for p in pts) - y, 1)


def _idml(z, path):
    dm = _xml(z.read("designmap.xml"))
    res = {e.get("Self"): e for f in ("Resources/Graphic.xml", "Resources/Styles.xml")
           for e in _read(z, f, True).iter()}
    stories = {s.get("Self"): s for x in dm.findall("Story") for s in _read(z, x.get("src", ""), True).iter("Story")
               if s.get("Self")}

    def color(ref):
        e = res.get(ref, NONE)
        v = [_n(x) for x in e.get("ColorValue", "").split()]
        if e.get("Space") == "RGB" and len(v) == 3:
            return "#%02x%02x%02x" % tuple(round(min(255, x)) for x in v)
        if e.get("Space") == "CMYK" and len(v) == 4:
            return "#%02x%02x%02x" % tuple(round(2.55 * (100 - x) * (1 - v[3] / 100)) for x in v[:3])
        return {"Color/Black": "#000", "Color/Paper": "#fff"}.get(ref)

    def attrs(*ranges):  # style attributes overridden by the range's own, e.g. AppliedParagraphStyle then PointSize
        a = {}
        for e in ranges:
            if e is not None:
                a.update(res.get(e.get("Applied" + e.tag[:-5]), NONE).attrib)
                a.update(e.attrib)
        return a

    def table(t):
        rows = {}
        for c in t.findall("Cell"):
            col, row = (c.get("Name", "0:0").split(":") + ["0"])[:2]
            rows.setdefault(_n(row), []).append((_n(col), flow(c), c.get("ColumnSpan"), c.get("RowSpan")))
        return _table([[c[1:] for c in sorted(r)] for _, r in sorted(rows.items())],
                      [_n(c.get("SingleColumnWidth")) for c in t.findall("Column")])

    def flow(story):
        paras = [[None, "", ""]]  # paragraph attributes (False for a table), html, plain text

        def walk(el, psr, csr):
            for c in el:
                if c.tag in ("Content", "Br"):
                    paras[-1][0] = paras[-1][0] or attrs(psr)
                if c.tag == "Content":
                    a, txt = attrs(psr, csr), c.text or ""
                    p = {"sz": _n(a.get("PointSize"), 12), "b": "Bold" in a.get("FontStyle", ""),
                         "i": "Italic" in a.get("FontStyle", ""), "color": color(a.get("FillColor"))}
                    paras[-1][1] += "<br>".join(_span(s, p, _u) for s in txt.split("\u2028"))
                    paras[-1][2] += txt
                elif c.tag in ("Br", "Table"):
                    paras.extend([[False, table(c), ""]] if c.tag == "Table" else [])
                    paras.append([None, "", ""])
                else:
                    walk(c, c if c.tag == "ParagraphStyleRange" else psr, c if c.tag == "CharacterStyleRange" else csr)
        walk(story, None, None)
        return "".join(h if a is False else _para(
            h, t, a.get("ParagraphDirection") == "RightToLeftDirection",
            {"CenterAlign": "center", "RightAlign": "right"}.get(a.get("Justification")),
            _u(_n(a.get("PointSize"), 12))) for a, h, t in paras if a is not None)

    def link(im):
        p = unquote(re.sub(r"^file:(//[^/]*)?", "", _find(im, "Link").get("LinkResourceURI", "")))
        base = os.path.dirname(os.path.abspath(path))
        for f in (os.path.join(base, p), os.path.join(base, "Links", os.path.basename(p))):
            if os.path.isfile(f):
                with open(f, "rb") as fh:
                    return fh.read()

    def items(el, m):
        out = ""
        for e in el:
            mm = _mx(e, m)
            if e.tag == "Group":
                out += items(e, mm)
            if e.tag not in ("TextFrame", "Rectangle", "Polygon", "Oval", "GraphicLine"):
                continue
            # each path is a list of (left control, anchor, right control) points in spread coordinates
            paths = [([[_ap(mm, *[_n(v) for v in (q.get(k) or q.get("Anchor", "0 0")).split()[:2]])
                        for k in ("LeftDirection", "Anchor", "RightDirection")] for q in g.iter("PathPointType")],
                      g.get("PathOpen") == "true") for g in e.iter("GeometryPathType")]
            paths = [(p, o) for p, o in paths if p] or [([[_ap(mm, *q)] * 3 for q in _corners(e)], False)]
            if not paths[0][0]:
                continue
            x, y, w, h = _bbox([q[1] for p, _ in paths for q in p])
            fill, stroke, sw = color(e.get("FillColor")), color(e.get("StrokeColor")), _n(e.get("StrokeWeight"), 1)
            inner, d = "", ""
            for p, is_open in paths:
                seq = p + ([] if is_open else p[:1])
                d += "M%.2f,%.2f" % seq[0][1] + "".join(
                    "C%.2f,%.2f %.2f,%.2f %.2f,%.2f" % (*a[2], *b[0], *b[1]) for a, b in zip(seq, seq[1:]))
                d += "" if is_open else "Z"
            if fill or (stroke and sw):
                inner = _svg(f"{x:.2f} {y:.2f} {w:.2f} {h:.2f}", d, fill, sw and stroke, sw)
            inner += "".join(_img(link(im)) for im in e if im.tag in ("Image", "PDF", "EPS"))
            if e.get("ParentStory") in stories and e.get("PreviousTextFrame", "n") == "n":
                inner += f'<div>{flow(stories[e.get("ParentStory")])}</div>'
            out += _box(x, y, w, h, inner)
        return out

    out = []
    for i, ref in enumerate(dm.findall("Spread"), 1):
        root = _read(z, ref.get("src", ""), True)
        sp = _find(root, "Spread") if root.find("Spread") is not None else root
        pages = [_bbox([_ap(_mx(pg), *q) for q in _corners(pg)]) for pg in sp.findall("Page") if _corners(pg)]
        pages = pages or [(0, 0, 612, 792)]
        x0, y0, w, h = _bbox([q for x, y, w, h in pages for q in ((x, y), (x + w, y + h))])
        body = "".join(_box(px - x0, py - y0, pw, ph, "", "background:#fff") for px, py, pw, ph in pages)
        out.append(_page(f"Spread {i}", w, h, body + items(sp, (1, 0, 0, 1, -x0, -y0)), "background:#ddd"))
    return out


def preview(local_path, html_path):
    ext = os.path.splitext(local_path)[1].lower()
    if ext == ".xlsx":
        pages = _xlsx(local_path)
    elif ext in (".docx", ".pptx", ".idml"):
        with zipfile.ZipFile(local_path) as z:
            pages = _idml(z, local_path) if ext == ".idml" else _docx(z) if ext == ".docx" else _pptx(z)
    else:
        raise ValueError("cannot preview " + ext)
    page = ('<!DOCTYPE html><html><head><meta charset="utf-8"><meta name="viewport" content="width=device-width,'
            'initial-scale=1"><meta http-equiv="Content-Security-Policy" content="default-src \'none\'; img-src '
            f'data:; style-src \'unsafe-inline\'"><style>{CSS}</style></head><body>{"".join(pages)}</body></html>')
    with open(html_path, "w", encoding="utf-8") as f:
        f.write(page)
