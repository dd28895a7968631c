"""Word writer: pages as a .docx, one section per page."""
import io
import itertools
from collections import Counter

from docx import Document
from docx.enum.section import WD_SECTION
from docx.oxml import OxmlElement, parse_xml
from docx.oxml.ns import qn
from docx.shared import Emu, Pt, RGBColor

import pages

EMU = 12700  # per point
BUSY = 60  # more drawings than this: the page's artwork stays one picture
STYLES = {0: "Normal", 1: "Heading 1", 2: "Heading 2"}
NS = ('xmlns:w="http://schemas.openxmlformats.org/wordprocessingml/2006/main" '
      'xmlns:wp="http://schemas.openxmlformats.org/drawingml/2006/wordprocessingDrawing" '
      'xmlns:a="http://schemas.openxmlformats.org/drawingml/2006/main" '
      'xmlns:pic="http://schemas.openxmlformats.org/drawingml/2006/picture" '
      'xmlns:r="http://schemas.openxmlformats.org/officeDocument/2006/relationships" '
      'xmlns:wps="http://schemas.microsoft.com/office/word/2010/wordprocessingShape"')
PIC = "http://schemas.openxmlformats.org/drawingml/2006/picture"
WPS = "http://schemas.microsoft.com/office/word/2010/wordprocessingShape"


def _emu(v):
    return max(int(round(v * EMU)), 1)


def _solid(rgb, opacity):
    alpha = '<a:alpha val="%d"/>' % round(opacity * 100000) if opacity < 1 else ""
    return '<a:solidFill><a:srgbClr val="%s">%s</a:srgbClr></a:solidFill>' % (rgb, alpha)


def _path(s):
    pt = lambda p: '<a:pt x="%d" y="%d"/>' % (round((p[0] - s.x0) * EMU), round((p[1] - s.y0) * EMU))
    out = []
    for sub in s.paths:
        out.append("<a:moveTo>%s</a:moveTo>" % pt(sub["segs"][0][1]))
        for seg in sub["segs"]:
            if seg[0] == "l":
                out.append("<a:lnTo>%s</a:lnTo>" % pt(seg[2]))
            else:
                out.append("<a:cubicBezTo>%s</a:cubicBezTo>" % "".join(pt(p) for p in seg[2:]))
        if sub["closed"]:
            out.append("<a:close/>")
    return '<a:path w="%d" h="%d">%s</a:path>' % (_emu(s.x1 - s.x0), _emu(s.y1 - s.y0), "".join(out))


def _set_run(font, ln, base):
    """Formats a run (or a style) as line ln, only where it differs from base (None: everything)."""
    if base is None or abs(ln.size - base.size) >= 0.5:
        font.size = Pt(ln.size)
        rpr = font.element.rPr
        cs = rpr.find(qn("w:szCs"))
        if cs is None:
            cs = OxmlElement("w:szCs")
            rpr.sz.addnext(cs)
        cs.set(qn("w:val"), rpr.sz.get(qn("w:val")))
    if base is None or ln.bold != base.bold:
        font.bold = font.cs_bold = ln.bold
    if base is None or ln.italic != base.italic:
        font.italic = font.cs_italic = ln.italic
    if base is None or ln.color != base.color:
        font.color.rgb = RGBColor.from_string(ln.color)
    if base is None or ln.font != base.font:
        fonts = font.element.get_or_add_rPr().get_or_add_rFonts()
        for k in list(fonts.attrib):
            del fonts.attrib[k]
        for k in ("ascii", "hAnsi", "cs", "eastAsia"):
            fonts.set(qn("w:" + k), ln.font)


def _bases(doc, all_pages):
    """Defines Normal, Heading 1 and Heading 2 by the most common look of their lines."""
    bases = {}
    for level, name in STYLES.items():
        looks = Counter()
        for p in all_pages:
            for ln in p.lines:
                if ln.heading == level:
                    looks[(round(ln.size * 2) / 2, ln.bold, ln.italic, ln.color, ln.font)] += len(ln.text)
        if looks:
            bases[level] = pages.Line(0, 0, 0, 0, "", *looks.most_common(1)[0][0])
            _set_run(doc.styles[name].font, bases[level], None)
    return bases


def _margins(page, flow):
    """Flow: the text's own margins, within 18..72 pt; exact: none, everything sits at its place."""
    items = page.lines + page.tables
    if not (flow and items):
        return [Pt(0)] * 4
    return [Pt(min(max(gap, 18), 72)) for gap in (
        min(i.x0 for i in items), min(i.y0 for i in items),
        page.width - max(i.x1 for i in items), page.height - max(i.y1 for i in items))]


def _text(p, ln, text, base):
    """text as one run of paragraph p, formatted as line ln (right-to-left when ln is)."""
    if ln.rtl:
        p._p.get_or_add_pPr().append(OxmlElement("w:bidi"))
    run = p.add_run(text)
    _set_run(run.font, ln, base)
    if ln.rtl:
        run.font.rtl = True


class Writer:
    def __init__(self, doc, bases, opts):
        self.doc, self.bases, self.opts = doc, bases, opts
        self.ids = itertools.count(1)

    def paragraph(self, ln, after):
        base = self.bases.get(ln.heading)
        p = self.doc.add_paragraph(style=STYLES[ln.heading] if base else None)
        _text(p, ln, ln.text, base)
        pf = p.paragraph_format
        pf.space_before, pf.space_after, pf.line_spacing = Pt(0), Pt(after), 1.0
        return p

    def table(self, t):
        tb = self.doc.add_table(rows=len(t.rows) - 1, cols=len(t.cols) - 1)
        tb.style = self.doc.styles["Table Grid"]
        tb.autofit = False
        tb._tbl.tblPr.find(qn("w:tblLayout")).addprevious(  # border, not text, at the table's left edge
            parse_xml('<w:tblInd %s w:w="108" w:type="dxa"/>' % NS))
        grid = t.grid()
        for r, row in enumerate(tb.rows):
            row.height = Pt(t.rows[r + 1] - t.rows[r])
            for c, cell in enumerate(row.cells):
                cell.width = Pt(t.cols[c + 1] - t.cols[c])
                par = cell.paragraphs[0]
                if grid[r][c]:
                    _text(par, grid[r][c][0], t.cells[r][c], self.bases.get(0))
                par.paragraph_format.space_before = par.paragraph_format.space_after = Pt(0)
        for c, col in enumerate(tb.columns):
            col.width = Pt(t.cols[c + 1] - t.cols[c])
        return tb

    def anchor(self, par, x0, y0, x1, y1, uri, body, behind):
        n = next(self.ids)
        par.add_run()._r.append(parse_xml(
            '<w:drawing %s><wp:anchor distT="0" distB="0" distL="0" distR="0" simplePos="0" '
            'relativeHeight="%d" behindDoc="%d" locked="0" layoutInCell="1" allowOverlap="1">'
            '<wp:simplePos x="0" y="0"/>'
            '<wp:positionH relativeFrom="page"><wp:posOffset>%d</wp:posOffset></wp:positionH>'
            '<wp:positionV relativeFrom="page"><wp:posOffset>%d</wp:posOffset></wp:positionV>'
            '<wp:extent cx="%d" cy="%d"/><wp:effectExtent l="0" t="0" r="0" b="0"/><wp:wrapNone/>'
            '<wp:docPr id="%d" name="Object %d"/><wp:cNvGraphicFramePr/>'
            '<a:graphic><a:graphicData uri="%s">%s</a:graphicData></a:graphic></wp:anchor></w:drawing>'
            % (NS, n, behind, round(x0 * EMU), round(y0 * EMU), _emu(x1 - x0), _emu(y1 - y0),
               n, n, uri, body)))

    def picture(self, par, data, x0, y0, x1, y1):
        rid, _ = self.doc.part.get_or_add_image(io.BytesIO(data))
        self.anchor(par, x0, y0, x1, y1, PIC, (
            '<pic:pic><pic:nvPicPr><pic:cNvPr id="0" name="picture"/><pic:cNvPicPr/></pic:nvPicPr>'
            '<pic:blipFill><a:blip r:embed="%s"/><a:stretch><a:fillRect/></a:stretch></pic:blipFill>'
            '<pic:spPr><a:xfrm><a:off x="0" y="0"/><a:ext cx="%d" cy="%d"/></a:xfrm>'
            '<a:prstGeom prst="rect"><a:avLst/></a:prstGeom></pic:spPr></pic:pic>'
            % (rid, _emu(x1 - x0), _emu(y1 - y0))), 1)

    def shape(self, par, s):
        fill = _solid(s.fill, s.fill_opacity) if s.fill else "<a:noFill/>"
        line = ('<a:ln w="%d">%s</a:ln>' % (_emu(max(s.width, 0.25)), _solid(s.stroke, s.stroke_opacity))
                if s.stroke else "<a:ln><a:noFill/></a:ln>")
        self.anchor(par, s.x0, s.y0, s.x1, s.y1, WPS, (
            '<wps:wsp><wps:cNvSpPr/><wps:spPr><a:xfrm><a:off x="0" y="0"/><a:ext cx="%d" cy="%d"/></a:xfrm>'
            '<a:custGeom><a:avLst/><a:gdLst/><a:ahLst/><a:cxnLst/><a:rect l="0" t="0" r="r" b="b"/>'
            '<a:pathLst>%s</a:pathLst></a:custGeom>%s%s</wps:spPr><wps:bodyPr/></wps:wsp>'
            % (_emu(s.x1 - s.x0), _emu(s.y1 - s.y0), _path(s), fill, line)), 1)

    def text_box(self, par, x0, y0, x1, y1, blocks):
        """A borderless text box at the box given holding blocks (body elements, moved in)."""
        self.anchor(par, x0, y0, x1, y1, WPS, (
            '<wps:wsp><wps:cNvSpPr txBox="1"/><wps:spPr><a:xfrm><a:off x="0" y="0"/>'
            '<a:ext cx="%d" cy="%d"/></a:xfrm><a:prstGeom prst="rect"><a:avLst/></a:prstGeom>'
            '<a:noFill/><a:ln><a:noFill/></a:ln></wps:spPr><wps:txbx><w:txbxContent/></wps:txbx>'
            '<wps:bodyPr wrap="none" lIns="0" tIns="0" rIns="0" bIns="0"><a:spAutoFit/></wps:bodyPr>'
            '</wps:wsp>' % (_emu(x1 - x0), _emu(y1 - y0))), 0)
        content = par._p.findall(".//" + qn("w:txbxContent"))[-1]
        for block in blocks:
            content.append(block)

    def artwork(self, par, page):
        if page.art or len(page.shapes) > BUSY:
            self.picture(par, page.artwork(self.opts["dpi"]), 0, 0, page.width, page.height)
            return
        for s in page.shapes:
            self.shape(par, s)
        for im in page.images:
            self.picture(par, im.data, im.x0, im.y0, im.x1, im.y1)

    def page(self, page, section):
        section.page_width, section.page_height = Emu(_emu(page.width)), Emu(_emu(page.height))
        flow = self.opts["flow"] and not page.picture
        margins = _margins(page, flow)
        section.left_margin, section.top_margin, section.right_margin, section.bottom_margin = margins
        if page.picture:
            self.picture(self.doc.add_paragraph(), page.picture, 0, 0, page.width, page.height)
            return
        if flow:
            items = pages.ordered(page, pages.paragraphs(page))
            blocks = [self.table(it) if isinstance(it, pages.Table) else  # spaced as on the page
                      self.paragraph(it, min(max(nxt.y0 - it.y1 if nxt else 0, 0), 24))
                      for it, nxt in zip(items, items[1:] + [None])]
            first = next((b for b in blocks if hasattr(b, "add_run")), None)
            self.artwork(first or self.doc.add_paragraph(), page)
            return
        par = self.doc.add_paragraph()
        self.artwork(par, page)
        for ln in page.lines:
            slack = (ln.x1 - ln.x0) / 2 + 2 * ln.size  # room for a wider font, on the side the text grows
            x0, x1 = (ln.x0 - slack, ln.x1) if ln.rtl else (ln.x0, ln.x1 + slack)
            self.text_box(par, x0, ln.y0, x1, ln.y1, [self.paragraph(ln, 0)._p])
        for t in page.tables:
            self.text_box(par, t.x0, t.y0, t.x1, t.y1, [self.table(t)._tbl, self.doc.add_paragraph()._p])


def write(all_pages, path, opts):
    doc = Document()
    writer = Writer(doc, _bases(doc, all_pages) if opts["styles"] else {}, opts)
    for k, page in enumerate(all_pages):
        writer.page(page, doc.sections[0] if k == 0 else doc.add_section(WD_SECTION.NEW_PAGE))
    doc.save(path)
