"""PowerPoint writer: the pages as a plain PresentationML package, one slide per page."""
import re
import zipfile
from types import SimpleNamespace
from xml.sax.saxutils import escape, quoteattr

import pages as pagemodel

EMU = 12700
XML = '<?xml version="1.0" encoding="UTF-8" standalone="yes"?>\n'
NS = ('xmlns:a="http://schemas.openxmlformats.org/drawingml/2006/main" '
      'xmlns:r="http://schemas.openxmlformats.org/officeDocument/2006/relationships" '
      'xmlns:p="http://schemas.openxmlformats.org/presentationml/2006/main"')
CT = "application/vnd.openxmlformats-officedocument."
TREE = '<p:nvGrpSpPr><p:cNvPr id="1" name=""/><p:cNvGrpSpPr/><p:nvPr/></p:nvGrpSpPr><p:grpSpPr/>'
RECT = '<a:prstGeom prst="rect"><a:avLst/></a:prstGeom>'
PLAIN = SimpleNamespace(size=10, bold=False, italic=False, color="000000", font="Arial", rtl=False, heading=0)
_BAD = re.compile("[\x00-\x08\x0b\x0c\x0e-\x1f\ud800-\udfff\ufffe\uffff]")


def xml_text(s):
    return escape(_BAD.sub("", s))


def xml_attr(s):
    return quoteattr(_BAD.sub("", s))


def cell_looks(t):
    """Each cell's look: its first text line, else plain text."""
    return [[cell[0] if cell else PLAIN for cell in row] for row in t.grid()]


def clusters(shapes, tol=0.5):
    """Shapes whose boxes overlap or touch, joined transitively; each in drawing order."""
    parent = list(range(len(shapes)))

    order = sorted(range(len(shapes)), key=lambda i: shapes[i].x0)
    for n, i in enumerate(order):
        a = shapes[i]
        for j in order[n + 1:]:
            b = shapes[j]
            if b.x0 > a.x1 + tol:
                break
            if b.y0 <= a.y1 + tol and a.y0 <= b.y1 + tol:
                parent[pagemodel.root(parent, j)] = pagemodel.root(parent, i)
    groups = {}
    for i, s in enumerate(shapes):
        groups.setdefault(pagemodel.root(parent, i), []).append(s)
    return list(groups.values())


def _rels(items):
    return XML + '<Relationships xmlns="http://schemas.openxmlformats.org/package/2006/relationships">' + "".join(
        '<Relationship Id="rId%d" Type="http://schemas.openxmlformats.org/officeDocument/2006/relationships/%s" '
        'Target="%s"/>' % (i, kind, target) for i, (kind, target) in enumerate(items, 1)) + "</Relationships>"


def _fill(color, opacity=1):
    alpha = '<a:alpha val="%d"/>' % round(opacity * 100000) if opacity < 1 else ""
    return '<a:solidFill><a:srgbClr val="%s">%s</a:srgbClr></a:solidFill>' % (color.upper(), alpha)


class _Slide:
    def __init__(self, scale, dx, dy, media):
        self.k, self.dx, self.dy, self.media = scale * EMU, dx * EMU, dy * EMU, media
        self.rels = [("slideLayout", "../slideLayouts/slideLayout1.xml")]
        self.out, self.n = [], 1

    def nid(self):
        self.n += 1
        return self.n

    def box(self, x0, y0, x1, y1):
        return (round(x0 * self.k + self.dx), round(y0 * self.k + self.dy),
                max(1, round((x1 - x0) * self.k)), max(1, round((y1 - y0) * self.k)))

    @staticmethod
    def xfrm(b, group=False):
        ch = '<a:chOff x="%d" y="%d"/><a:chExt cx="%d" cy="%d"/>' % b if group else ""
        return '<a:xfrm><a:off x="%d" y="%d"/><a:ext cx="%d" cy="%d"/>%s</a:xfrm>' % (b + (ch,))

    def sp(self, kind, b, geometry, text=""):
        i = self.nid()
        return ('<p:sp><p:nvSpPr><p:cNvPr id="%d" name="%s %d"/><p:cNvSpPr%s/><p:nvPr/></p:nvSpPr><p:spPr>%s%s'
                '</p:spPr>%s</p:sp>' % (i, kind, i, ' txBox="1"' if text else "", self.xfrm(b), geometry, text))

    def pic(self, data, ext, x0, y0, x1, y1):
        self.media.append((data, ext.lower()))
        self.rels.append(("image", "../media/image%d.%s" % (len(self.media), ext.lower())))
        i = self.nid()
        self.out.append('<p:pic><p:nvPicPr><p:cNvPr id="%d" name="Picture %d"/><p:cNvPicPr/><p:nvPr/></p:nvPicPr>'
                        '<p:blipFill><a:blip r:embed="rId%d"/><a:stretch><a:fillRect/></a:stretch></p:blipFill>'
                        '<p:spPr>%s%s</p:spPr></p:pic>' % (i, i, len(self.rels), self.xfrm(self.box(x0, y0, x1, y1)),
                                                            RECT))

    def para(self, ln, text):
        size = min(400000, max(100, round(ln.size * self.k / EMU * 100)))
        return ('<a:p>%s<a:r><a:rPr sz="%d"%s%s>%s<a:latin typeface=%s/><a:cs typeface=%s/></a:rPr><a:t>%s</a:t></a:r>'
                '</a:p>' % ('<a:pPr algn="r" rtl="1"/>' if ln.rtl else "", size, ' b="1"' if ln.bold else "",
                            ' i="1"' if ln.italic else "", _fill(ln.color), xml_attr(ln.font), xml_attr(ln.font),
                            xml_text(text)))

    def textbox(self, ln, wrap):
        x0, x1 = ln.x0, ln.x1
        if wrap:  # some slack, so that a stand-in font does not wrap the last word
            pad = (x1 - x0) * 0.1 + 2
            x0, x1 = (x0 - pad, x1) if ln.rtl else (x0, x1 + pad)
        body = ('<p:txBody><a:bodyPr wrap="%s" lIns="0" tIns="0" rIns="0" bIns="0">%s</a:bodyPr><a:lstStyle/>%s'
                '</p:txBody>' % ("square" if wrap else "none", "<a:spAutoFit/>" if wrap else "<a:noAutofit/>",
                                 self.para(ln, ln.text)))
        self.out.append(self.sp("Text", self.box(x0, ln.y0, x1, ln.y1), RECT + "<a:noFill/>", body))

    def shape(self, sh):
        subs = [sp for sp in sh.paths if sp["segs"]]
        pts = [p for sp in subs for seg in sp["segs"] for p in seg[1:]]
        x0, y0 = min(p[0] for p in pts), min(p[1] for p in pts)
        b = self.box(x0, y0, max(p[0] for p in pts), max(p[1] for p in pts))

        def pt(*ps):
            return "".join('<a:pt x="%d" y="%d"/>' % (round((x - x0) * self.k), round((y - y0) * self.k))
                           for x, y in ps)

        d = ""
        for sp in subs:
            d += "<a:moveTo>%s</a:moveTo>" % pt(sp["segs"][0][1])
            for seg in sp["segs"]:
                d += "<a:lnTo>%s</a:lnTo>" % pt(seg[2]) if seg[0] == "l" else "<a:cubicBezTo>%s</a:cubicBezTo>" % pt(
                    *seg[2:5])
            d += "<a:close/>" if sp["closed"] else ""
        line = ('<a:ln w="%d">%s</a:ln>' % (max(1, round(sh.width * self.k)), _fill(sh.stroke, sh.stroke_opacity))
                if sh.stroke else "<a:ln><a:noFill/></a:ln>")
        return b, self.sp("Shape", b, '<a:custGeom><a:avLst/><a:gdLst/><a:ahLst/><a:cxnLst/><a:rect l="0" t="0" r="r" '
                          'b="b"/><a:pathLst><a:path w="%d" h="%d">%s</a:path></a:pathLst></a:custGeom>%s%s' % (
                              b[2], b[3], d, _fill(sh.fill, sh.fill_opacity) if sh.fill else "<a:noFill/>", line))

    def shapes(self, group):
        parts = [self.shape(sh) for sh in group]
        if len(parts) == 1:
            self.out.append(parts[0][1])
            return
        x0, y0 = min(b[0] for b, _ in parts), min(b[1] for b, _ in parts)
        b = (x0, y0, max(b[0] + b[2] for b, _ in parts) - x0, max(b[1] + b[3] for b, _ in parts) - y0)
        i = self.nid()
        self.out.append('<p:grpSp><p:nvGrpSpPr><p:cNvPr id="%d" name="Group %d"/><p:cNvGrpSpPr/><p:nvPr/></p:nvGrpSpPr>'
                        '<p:grpSpPr>%s</p:grpSpPr>%s</p:grpSp>' % (i, i, self.xfrm(b, True),
                                                                    "".join(x for _, x in parts)))

    def table(self, t):
        cols = [max(1, round((b - a) * self.k)) for a, b in zip(t.cols, t.cols[1:])]
        rows = [max(1, round((b - a) * self.k)) for a, b in zip(t.rows, t.rows[1:])]
        edges = "".join("<a:%s w=\"9525\">%s</a:%s>" % (e, _fill("000000"), e) for e in ("lnL", "lnR", "lnT", "lnB"))
        looks = cell_looks(t)
        trs = "".join('<a:tr h="%d">%s</a:tr>' % (h, "".join(
            '<a:tc><a:txBody><a:bodyPr/><a:lstStyle/>%s</a:txBody><a:tcPr marL="25400" marR="25400" marT="12700" '
            'marB="12700">%s</a:tcPr></a:tc>' % ("".join(self.para(looks[r][c], s) for s in text.split("\n")), edges)
            for c, text in enumerate(t.cells[r]))) for r, h in enumerate(rows))
        i = self.nid()
        self.out.append(
            '<p:graphicFrame><p:nvGraphicFramePr><p:cNvPr id="%d" name="Table %d"/><p:cNvGraphicFramePr>'
            '<a:graphicFrameLocks noGrp="1"/></p:cNvGraphicFramePr><p:nvPr/></p:nvGraphicFramePr><p:xfrm><a:off x="%d" '
            'y="%d"/><a:ext cx="%d" cy="%d"/></p:xfrm><a:graphic><a:graphicData uri="http://schemas.openxmlformats.org/'
            'drawingml/2006/table"><a:tbl><a:tblPr/><a:tblGrid>%s</a:tblGrid>%s</a:tbl></a:graphicData></a:graphic>'
            '</p:graphicFrame>' % ((i, i) + self.box(t.x0, t.y0, t.x1, t.y1)[:2] + (sum(cols), sum(rows), "".join(
                '<a:gridCol w="%d"/>' % w for w in cols), trs)))


def _theme():
    scheme = ("dk1 000000 lt1 FFFFFF dk2 44546A lt2 E7E6E6 accent1 4472C4 accent2 ED7D31 accent3 A5A5A5 "
              "accent4 FFC000 accent5 5B9BD5 accent6 70AD47 hlink 0563C1 folHlink 954F72").split()
    colors = "".join('<a:%s><a:srgbClr val="%s"/></a:%s>' % (n, v, n) for n, v in zip(scheme[::2], scheme[1::2]))
    font = '<a:latin typeface="Calibri"/><a:ea typeface=""/><a:cs typeface=""/>'
    solid = '<a:solidFill><a:schemeClr val="phClr"/></a:solidFill>'
    return ('<a:theme xmlns:a="http://schemas.openxmlformats.org/drawingml/2006/main" name="Office"><a:themeElements>'
            '<a:clrScheme name="Office">%s</a:clrScheme><a:fontScheme name="Office"><a:majorFont>%s</a:majorFont>'
            '<a:minorFont>%s</a:minorFont></a:fontScheme><a:fmtScheme name="Office"><a:fillStyleLst>%s</a:fillStyleLst>'
            '<a:lnStyleLst>%s</a:lnStyleLst><a:effectStyleLst>%s</a:effectStyleLst><a:bgFillStyleLst>%s'
            '</a:bgFillStyleLst></a:fmtScheme></a:themeElements></a:theme>' % (
                colors, font, font, solid * 3, ('<a:ln w="9525">%s</a:ln>' % solid) * 3,
                "<a:effectStyle><a:effectLst/></a:effectStyle>" * 3, solid * 3))


def write(pages, path, opts):
    # One slide size for the whole deck: the first page's, kept within PowerPoint's 1 to 56 inches;
    # pages of other sizes are scaled to fit it and centred.
    w, h = pages[0].width, pages[0].height
    s0 = max(min(1.0, 4032 / max(w, h)), 72 / min(w, h))
    sw, sh = w * s0, h * s0
    media, slides = [], []
    for page in pages:
        s = min(sw / page.width, sh / page.height)
        sl = _Slide(s, (sw - page.width * s) / 2, (sh - page.height * s) / 2, media)
        for picture in (page.picture, page.art):
            if picture:
                sl.pic(picture, "png", 0, 0, page.width, page.height)
        drawn = [x for x in page.shapes if any(sp["segs"] for sp in x.paths)]
        for group in (clusters(drawn) if opts.get("group", True) else [[x] for x in drawn]):
            sl.shapes(group)
        for im in page.images:
            sl.pic(im.data, im.ext, im.x0, im.y0, im.x1, im.y1)
        for t in page.tables:
            sl.table(t)
        flow = opts.get("flow", False)
        for ln in pagemodel.paragraphs(page) if flow else page.lines:
            sl.textbox(ln, flow)
        slides.append(sl)

    nums = range(1, len(slides) + 1)
    parts = [("presentation.xml", "presentationml.presentation.main"), ("theme/theme1.xml", "theme"),
             ("slideMasters/slideMaster1.xml", "presentationml.slideMaster"),
             ("slideLayouts/slideLayout1.xml", "presentationml.slideLayout")]
    parts += [("slides/slide%d.xml" % i, "presentationml.slide") for i in nums]
    images = "".join('<Default Extension="%s" ContentType="image/%s"/>' % (e, {"jpg": "jpeg", "tif": "tiff"}.get(e, e))
                     for e in sorted({e for _, e in media}))
    files = {
        "[Content_Types].xml": '<Types xmlns="http://schemas.openxmlformats.org/package/2006/content-types"><Default '
        'Extension="rels" ContentType="application/vnd.openxmlformats-package.relationships+xml"/><Default '
        'Extension="xml" ContentType="application/xml"/>%s%s</Types>' % (images, "".join(
            '<Override PartName="/ppt/%s" ContentType="%s%s+xml"/>' % (p, CT, k) for p, k in parts)),
        "_rels/.rels": _rels([("officeDocument", "ppt/presentation.xml")]),
        "ppt/presentation.xml": '<p:presentation %s><p:sldMasterIdLst><p:sldMasterId id="2147483648" r:id="rId1"/>'
        '</p:sldMasterIdLst><p:sldIdLst>%s</p:sldIdLst><p:sldSz cx="%d" cy="%d"/><p:notesSz cx="6858000" '
        'cy="9144000"/></p:presentation>' % (NS, "".join('<p:sldId id="%d" r:id="rId%d"/>' % (255 + i, 2 + i)
                                                          for i in nums), round(sw * EMU), round(sh * EMU)),
        "ppt/_rels/presentation.xml.rels": _rels([("slideMaster", "slideMasters/slideMaster1.xml"), (
            "theme", "theme/theme1.xml")] + [("slide", "slides/slide%d.xml" % i) for i in nums]),
        "ppt/theme/theme1.xml": _theme(),
        "ppt/slideMasters/slideMaster1.xml": '<p:sldMaster %s><p:cSld><p:spTree>%s</p:spTree></p:cSld><p:clrMap '
        'bg1="lt1" tx1="dk1" bg2="lt2" tx2="dk2" accent1="accent1" accent2="accent2" accent3="accent3" '
        'accent4="accent4" accent5="accent5" accent6="accent6" hlink="hlink" folHlink="folHlink"/><p:sldLayoutIdLst>'
        '<p:sldLayoutId id="2147483649" r:id="rId1"/></p:sldLayoutIdLst><p:txStyles><p:titleStyle/><p:bodyStyle/>'
        '<p:otherStyle/></p:txStyles></p:sldMaster>' % (NS, TREE),
        "ppt/slideMasters/_rels/slideMaster1.xml.rels": _rels(
            [("slideLayout", "../slideLayouts/slideLayout1.xml"), ("theme", "../theme/theme1.xml")]),
        "ppt/slideLayouts/slideLayout1.xml": '<p:sldLayout %s type="blank" preserve="1"><p:cSld name="Blank">'
        '<p:spTree>%s</p:spTree></p:cSld><p:clrMapOvr><a:masterClrMapping/></p:clrMapOvr></p:sldLayout>' % (NS, TREE),
        "ppt/slideLayouts/_rels/slideLayout1.xml.rels": _rels([("slideMaster", "../slideMasters/slideMaster1.xml")]),
    }
    for i, sl in zip(nums, slides):
        files["ppt/slides/slide%d.xml" % i] = (
            '<p:sld %s><p:cSld><p:spTree>%s%s</p:spTree></p:cSld><p:clrMapOvr><a:masterClrMapping/></p:clrMapOvr>'
            '</p:sld>' % (NS, TREE, "".join(sl.out)))
        files["ppt/slides/_rels/slide%d.xml.rels" % i] = _rels(sl.rels)
    with zipfile.ZipFile(path, "w", zipfile.ZIP_DEFLATED) as z:
        for name, xml in files.items():
            z.writestr(name, xml if name.endswith(".rels") else XML + xml)
        for i, (data, ext) in enumerate(media, 1):
            z.writestr("ppt/media/image%d.%s" % (i, ext), data)
