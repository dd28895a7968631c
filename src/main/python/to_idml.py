"""InDesign writer: the pages as a plain IDML package; placed pictures go to a Links folder beside it."""
import io
import os
import zipfile
from collections import Counter

from PIL import Image as PILImage

import pages as pagemodel
from to_pptx import cell_looks, xml_attr, xml_text

HEAD = '<?xml version="1.0" encoding="UTF-8" standalone="yes"?>\n'
PKG = 'xmlns:idPkg="http://ns.adobe.com/AdobeInDesign/idml/1.0/packaging" DOMVersion="8.0"'
NOCS = 'AppliedCharacterStyle="CharacterStyle/$ID/[No character style]"'
NORMAL = "ParagraphStyle/$ID/NormalParagraphStyle"
ITEM = 'ItemLayer="uLayer" ItemTransform="1 0 0 1 0 %s"'
NONE = 'FillColor="Swatch/None" StrokeColor="Swatch/None" StrokeWeight="0"'
STYLES = {0: "Body", 1: "Heading 1", 2: "Heading 2"}


def _n(v):
    return ("%.3f" % v).rstrip("0").rstrip(".")


def _look(ln):
    style = ["Regular", "Bold", "Italic", "Bold Italic"][bool(ln.bold) + 2 * bool(ln.italic)]
    return _n(ln.size), ln.font, style, ln.color.upper()


def _geometry(subpaths):
    """subpaths: [(points, open)], a point being [anchor, in handle, out handle]."""
    return "<Properties><PathGeometry>%s</PathGeometry></Properties>" % "".join(
        '<GeometryPathType PathOpen="%s"><PathPointArray>%s</PathPointArray></GeometryPathType>' % (
            "true" if is_open else "false", "".join(
                '<PathPointType Anchor="%s %s" LeftDirection="%s %s" RightDirection="%s %s"/>' % tuple(
                    _n(v) for xy in p for v in xy) for p in points)) for points, is_open in subpaths)


def _rect(x0, y0, x1, y1):
    return _geometry([([[p] * 3 for p in ((x0, y0), (x0, y1), (x1, y1), (x1, y0))], False)])


def _points(sp):
    """A subpath's anchors with the Bezier handles of its "c" segments."""
    start = sp["segs"][0][1]
    pts = [[start, start, start]]
    for seg in sp["segs"]:
        if seg[0] == "c":
            pts[-1][2] = seg[2]
            pts.append([seg[4], seg[3], seg[4]])
        else:
            pts.append([seg[2]] * 3)
    end = pts[-1][0]
    if sp["closed"] and len(pts) > 1 and abs(end[0] - start[0]) + abs(end[1] - start[1]) < 0.01:
        pts[0][1] = pts.pop()[1]
    return pts, not sp["closed"]


def _native(data, w, h):
    """A picture's own size in points as InDesign measures it: its pixels at its stored resolution, else 72 ppi."""
    try:
        im = PILImage.open(io.BytesIO(data))
        (w, h), dpi = im.size, im.info.get("dpi", (72, 72))
    except Exception:
        dpi = (72, 72)
    return w * 72 / (dpi[0] or 72), h * 72 / (dpi[1] or 72)


class _Doc:
    def __init__(self, pages, opts, links):
        self.opts, self.links, self.n = opts, links, 0
        self.colors, self.fonts, self.stories, self.spreads, self.base = set(), {}, [], [], {}
        self.styled = opts.get("styles", True)
        for level in STYLES if self.styled else ():
            looks = Counter(_look(ln) for p in pages for ln in p.lines if ln.heading == level)
            if looks:
                self.base[level] = looks.most_common(1)[0][0]
                self.fonts.setdefault(self.base[level][1], set()).add(self.base[level][2])

    def id(self):
        self.n += 1
        return "u%x" % self.n

    def color(self, c):
        self.colors.add(c.upper())
        return "Color/R=%d G=%d B=%d" % tuple(int(c[i:i + 2], 16) for i in (0, 2, 4))

    def para(self, ln, text, br=False, extra=""):
        """One paragraph; with styles on, its text sets only what differs from its named style."""
        size, family, style, color = _look(ln)
        self.fonts.setdefault(family, set()).add(style)
        base, attrs = self.base.get(ln.heading, (None,) * 4), ""
        if base[0] != size:
            attrs += ' PointSize="%s"' % size
        if base[2] != style:
            attrs += ' FontStyle="%s"' % style
        if base[3] != color:
            attrs += ' FillColor="%s"' % self.color(color)
        props = "" if base[1] == family else '<Properties><AppliedFont type="string">%s</AppliedFont></Properties>' % (
            xml_text(family))
        if ln.rtl:
            extra += (' ParagraphDirection="RightToLeftDirection" Justification="RightAlign" '
                      'Composer="HL Composer Optyca"')
        name = "ParagraphStyle/" + STYLES.get(ln.heading, "Body") if self.styled else NORMAL
        return ('<ParagraphStyleRange AppliedParagraphStyle=%s%s><CharacterStyleRange %s%s>%s<Content>%s</Content>%s'
                '</CharacterStyleRange></ParagraphStyleRange>' % (xml_attr(name), extra, NOCS, attrs, props,
                                                                 xml_text(text), "<Br/>" if br else ""))

    def table(self, t, br=False, extra=""):
        tid, nr, nc, looks = self.id(), len(t.rows) - 1, len(t.cols) - 1, cell_looks(t)
        edges = "".join(' %sEdgeStrokeWeight="0.5" %sEdgeStrokeColor="Color/Black"' % (e, e)
                        for e in ("Top", "Bottom", "Left", "Right"))
        cells = ""
        for c in range(nc):
            for r in range(nr):
                lines = t.cells[r][c].split("\n")
                body = "".join(self.para(looks[r][c], s, i < len(lines) - 1) for i, s in enumerate(lines))
                cells += ('<Cell Self="%si%d" Name="%d:%d" RowSpan="1" ColumnSpan="1" TextTopInset="1" '
                          'TextBottomInset="1" TextLeftInset="2" TextRightInset="2"%s>%s</Cell>' % (
                              tid, c * nr + r, c, r, edges, body))
        rows = "".join('<Row Self="%sRow%d" Name="%d" SingleRowHeight="%s" MinimumHeight="%s"/>' % (
            tid, i, i, _n(b - a), _n(b - a)) for i, (a, b) in enumerate(zip(t.rows, t.rows[1:])))
        cols = "".join('<Column Self="%sColumn%d" Name="%d" SingleColumnWidth="%s"/>' % (tid, i, i, _n(b - a))
                       for i, (a, b) in enumerate(zip(t.cols, t.cols[1:])))
        return ('<ParagraphStyleRange AppliedParagraphStyle="%s"%s><CharacterStyleRange %s><Table Self="%s" '
                'HeaderRowCount="0" FooterRowCount="0" BodyRowCount="%d" ColumnCount="%d">%s%s%s</Table>%s'
                '</CharacterStyleRange></ParagraphStyleRange>' % (NORMAL, extra, NOCS, tid, nr, nc, rows, cols, cells,
                                                                 "<Br/>" if br else ""))

    def frame(self, ty, box, body, sizing, corner="TopLeftPoint"):
        """A text frame with its own story; it grows to fit its text rather than hide any."""
        sid = self.id()
        self.stories.append((sid, body))
        return ('<TextFrame Self="%s" ParentStory="%s" PreviousTextFrame="n" NextTextFrame="n" ContentType="TextType" '
                '%s %s>%s<TextFramePreference TextColumnCount="1" FirstBaselineOffset="AscentOffset" '
                'AutoSizingType="%s" AutoSizingReferencePoint="%s" UseNoLineBreaksForAutoSizing="%s"/></TextFrame>' % (
                    self.id(), sid, ITEM % ty, NONE, _rect(*box), sizing, corner,
                    "true" if sizing == "HeightAndWidth" else "false"))

    def place(self, ty, name, data, box, w=0, h=0):
        with open(os.path.join(self.links, name), "wb") as f:
            f.write(data)
        nw, nh = _native(data, w, h)
        x0, y0, x1, y1 = box
        return ('<Rectangle Self="%s" ContentType="GraphicType" %s %s>%s<Image Self="%s" ItemTransform="%s 0 0 %s %s '
                '%s"><Properties><GraphicBounds Left="0" Top="0" Right="%s" Bottom="%s"/></Properties><Link Self="%s" '
                'LinkResourceURI=%s StoredState="Normal" LinkClassID="35906" LinkClientID="257"/></Image></Rectangle>'
                % (self.id(), ITEM % ty, NONE, _rect(*box), self.id(), _n((x1 - x0) / nw), _n((y1 - y0) / nh),
                   _n(x0), _n(y0), _n(nw), _n(nh), self.id(), xml_attr("file:Links/" + name)))

    def shape(self, ty, sh):
        subs = [_points(sp) for sp in sh.paths if sp["segs"]]
        if not subs:
            return ""
        line = len(subs) == 1 and subs[0][1] and len(subs[0][0]) == 2 and all(p[0] == p[2] for p in subs[0][0])
        tag, opacity = "GraphicLine" if line else "Polygon", sh.fill_opacity if sh.fill else sh.stroke_opacity
        return '<%s Self="%s" %s FillColor="%s" StrokeColor="%s" StrokeWeight="%s">%s%s</%s>' % (
            tag, self.id(), ITEM % ty, self.color(sh.fill) if sh.fill and not line else "Swatch/None",
            self.color(sh.stroke) if sh.stroke else "Swatch/None", _n(max(sh.width, 0.25)) if sh.stroke else "0",
            _geometry(subs), '<TransparencySetting><BlendingSetting Opacity="%s"/></TransparencySetting>' % _n(
                opacity * 100) if opacity < 1 else "", tag)

    def page(self, page):
        # Each page item carries the page's own ItemTransform (the spread's origin is at the page's left edge and
        # vertical centre, as InDesign writes a one-page spread), so its geometry is in PDF points from the top-left.
        ty, no, items = _n(-page.height / 2), page.index + 1, []
        for kind, data in (("page", page.picture), ("art", page.art)):
            if data:
                items.append(self.place(ty, "%s_%d.png" % (kind, no), data, (0, 0, page.width, page.height)))
        items += [self.shape(ty, sh) for sh in page.shapes]
        items += [self.place(ty, "image_%d_%d.%s" % (no, k, im.ext), im.data, (im.x0, im.y0, im.x1, im.y1), im.w, im.h)
                  for k, im in enumerate(page.images, 1)]
        if self.opts.get("flow", False):
            seq, body = pagemodel.ordered(page, pagemodel.paragraphs(page)), []
            for i, b in enumerate(seq):
                gap = b.y0 - seq[i - 1].y1 if i else 0
                extra, more = ' SpaceBefore="%s"' % _n(gap) if gap > 1 else "", i < len(seq) - 1
                body.append(self.table(b, more, extra) if isinstance(b, pagemodel.Table)
                            else self.para(b, b.text, more, extra))
            if seq:
                box = (min(b.x0 for b in seq), min(b.y0 for b in seq), max(b.x1 for b in seq), max(b.y1 for b in seq))
                items.append(self.frame(ty, box, "".join(body), "HeightOnly"))
        else:
            items += [self.frame(ty, (t.x0, t.y0, t.x1, t.y1), self.table(t), "HeightOnly") for t in page.tables]
            for ln in page.lines:
                pad = (ln.x1 - ln.x0) * 0.1 + 2
                box = (ln.x0 - pad, ln.y0, ln.x1, ln.y1) if ln.rtl else (ln.x0, ln.y0, ln.x1 + pad, ln.y1)
                items.append(self.frame(ty, box, self.para(ln, ln.text), "HeightAndWidth",
                                        "TopRightPoint" if ln.rtl else "TopLeftPoint"))
        sid, pid = self.id(), self.id()
        self.spreads.append((sid, pid, '<Spread Self="%s" PageCount="1" BindingLocation="0" ItemTransform="1 0 0 1 0 '
                             '0"><Page Self="%s" Name="%d" AppliedMaster="n" GeometricBounds="0 0 %s %s" ItemTransform='
                             '"1 0 0 1 0 %s"/>%s</Spread>' % (sid, pid, no, _n(page.height), _n(page.width), ty,
                                                              "".join(items))))

    def styles(self):
        named = ""
        for level, name in STYLES.items() if self.styled else ():
            b = self.base.get(level)
            attrs = ' PointSize="%s" FontStyle="%s" FillColor="%s"' % (b[0], b[2], self.color(b[3])) if b else ""
            font = '<AppliedFont type="string">%s</AppliedFont>' % xml_text(b[1]) if b else ""
            named += ('<ParagraphStyle Self="ParagraphStyle/%s" Name="%s"%s><Properties><BasedOn type="object">%s'
                      '</BasedOn>%s</Properties></ParagraphStyle>' % (name, name, attrs, NORMAL, font))
        return ('<RootCharacterStyleGroup Self="uCharStyles"><CharacterStyle Self="CharacterStyle/$ID/[No character '
                'style]" Name="$ID/[No character style]"/></RootCharacterStyleGroup><RootParagraphStyleGroup '
                'Self="uParaStyles"><ParagraphStyle Self="ParagraphStyle/$ID/[No paragraph style]" Name="$ID/[No '
                'paragraph style]"/><ParagraphStyle Self="%s" Name="$ID/NormalParagraphStyle"/>%s'
                '</RootParagraphStyleGroup>' % (NORMAL, named))

    def graphic(self):
        swatch = ('<Color Self="Color/%s" Model="%s" Space="%s" ColorValue="%s" ColorOverride="%s" Name="%s" '
                  'ColorEditable="%s" ColorRemovable="%s" Visible="true"/>')
        out = [swatch % ("Black", "Process", "CMYK", "0 0 0 100", "Specialblack", "Black", "false", "false"),
               swatch % ("Paper", "Process", "CMYK", "0 0 0 0", "Specialpaper", "Paper", "true", "false"),
               swatch % ("Registration", "Registration", "CMYK", "100 100 100 100", "Specialregistration",
                         "Registration", "false", "false")]
        for c in sorted(self.colors):
            rgb = tuple(int(c[i:i + 2], 16) for i in (0, 2, 4))
            name = "R=%d G=%d B=%d" % rgb
            out.append(swatch % (name, "Process", "RGB", "%d %d %d" % rgb, "Normal", name, "true", "true"))
        out.append('<Swatch Self="Swatch/None" Name="None" ColorEditable="false" ColorRemovable="false" '
                   'Visible="true"/>')
        return "".join(out)


def write(pages, path, opts):
    links = os.path.join(os.path.dirname(path), "Links")
    os.makedirs(links, exist_ok=True)
    doc = _Doc(pages, opts, links)
    for page in pages:
        doc.page(page)
    styles = doc.styles()
    parts = {
        "META-INF/container.xml": '<container xmlns="urn:oasis:names:tc:opendocument:xmlns:container" version="1.0">'
        '<rootfiles><rootfile full-path="designmap.xml" media-type="text/xml"/></rootfiles></container>',
        "Resources/Graphic.xml": "<idPkg:Graphic %s>%s</idPkg:Graphic>" % (PKG, doc.graphic()),
        "Resources/Fonts.xml": "<idPkg:Fonts %s>%s</idPkg:Fonts>" % (PKG, "".join(
            '<FontFamily Self="uFont%d" Name=%s>%s</FontFamily>' % (i, xml_attr(family), "".join(
                '<Font Self=%s FontFamily=%s Name=%s PostScriptName="$ID/" Status="Installed" FontStyleName="%s"/>' % (
                    xml_attr("uFont%d%s" % (i, st)), xml_attr(family), xml_attr(family + " " + st), st)
                for st in sorted(faces))) for i, (family, faces) in enumerate(sorted(doc.fonts.items())))),
        "Resources/Styles.xml": "<idPkg:Styles %s>%s</idPkg:Styles>" % (PKG, styles),
        "Resources/Preferences.xml": '<idPkg:Preferences %s><DocumentPreference PageWidth="%s" PageHeight="%s" '
        'PagesPerDocument="1" FacingPages="false"/></idPkg:Preferences>' % (PKG, _n(pages[0].width),
                                                                            _n(pages[0].height)),
        "XML/BackingStory.xml": '<idPkg:BackingStory %s><XmlStory Self="uBacking"><ParagraphStyleRange '
        'AppliedParagraphStyle="%s"><CharacterStyleRange %s/></ParagraphStyleRange></XmlStory></idPkg:BackingStory>' % (
            PKG, NORMAL, NOCS),
    }
    for sid, _, xml in doc.spreads:
        parts["Spreads/Spread_%s.xml" % sid] = "<idPkg:Spread %s>%s</idPkg:Spread>" % (PKG, xml)
    for sid, body in doc.stories:
        parts["Stories/Story_%s.xml" % sid] = (
            '<idPkg:Story %s><Story Self="%s"><StoryPreference FrameType="TextFrameType" StoryOrientation="Horizontal" '
            'StoryDirection="LeftToRightDirection"/>%s</Story></idPkg:Story>' % (PKG, sid, body))
    refs = "".join('<idPkg:%s src="Resources/%s.xml"/>' % (k, k) for k in ("Graphic", "Fonts", "Styles", "Preferences"))
    parts["designmap.xml"] = (
        '<?aid style="50" type="document" readerVersion="6.0" featureSet="257" product="8.0(370)" ?>\n<Document %s '
        'Self="d" StoryList="%s" ZeroPoint="0 0" ActiveLayer="uLayer">%s<Layer Self="uLayer" Name="Layer 1" '
        'Visible="true" Locked="false"/>%s<Section Self="uSection" Length="%d" Name="" ContinueNumbering="true" '
        'IncludeSectionPrefix="false" Marker="" PageStart="%s" SectionPrefix=""/>'
        '<idPkg:BackingStory src="XML/BackingStory.xml"/>%s</Document>' % (
            PKG, " ".join([s for s, _ in doc.stories] + ["uBacking"]), refs,
            "".join('<idPkg:Spread src="Spreads/Spread_%s.xml"/>' % s for s, _, _ in doc.spreads), len(doc.spreads),
            doc.spreads[0][1], "".join('<idPkg:Story src="Stories/Story_%s.xml"/>' % s for s, _ in doc.stories)))
    with zipfile.ZipFile(path, "w", zipfile.ZIP_DEFLATED) as z:
        z.writestr(zipfile.ZipInfo("mimetype"), "application/vnd.adobe.indesign-idml-package",
                   compress_type=zipfile.ZIP_STORED)
        for name, xml in parts.items():
            z.writestr(name, HEAD + xml)
