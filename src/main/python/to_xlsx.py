"""Excel writer: one sheet per page; tables into cells, other lines into rows by their place."""
import io
import re

from openpyxl import Workbook
from openpyxl.drawing.image import Image as XImage
from openpyxl.styles import Alignment, Border, Font, Side
from openpyxl.utils import get_column_letter

import pages

NUMBER = re.compile(r"-?(0|[1-9]\d{0,2}(,\d{3})+|[1-9]\d*)(\.\d+)?")
EDGE = Side(style="thin")
BOX = Border(left=EDGE, right=EDGE, top=EDGE, bottom=EDGE)


def value(text):
    """Numbers as numbers ("1,250.5" -> 1250.5); anything else, and long digit strings, as text."""
    plain = text.replace(",", "")
    if not NUMBER.fullmatch(text) or len(plain) > 15:
        return text
    return float(plain) if "." in plain else int(plain)


def font(ln):
    return Font(name=ln.font, size=ln.size, bold=ln.bold, italic=ln.italic, color=ln.color)


def rows_by_y(lines, rtl):
    """Lines grouped into rows: lines beside each other share a row, ordered along it."""
    rows = []
    for ln in sorted(lines, key=lambda ln: ln.y0):
        cy = (ln.y0 + ln.y1) / 2
        if rows and abs(cy - rows[-1][0]) < (ln.y1 - ln.y0) / 2:
            rows[-1][1].append(ln)
        else:
            rows.append((cy, [ln]))
    return [(r[0].y0, sorted(r, key=lambda ln: -ln.x1 if rtl else ln.x0)) for _, r in rows]


def put_table(ws, top, t):
    for r, row in enumerate(t.cells):
        for c, text in enumerate(row):
            cell = ws.cell(top + r, c + 1, value(text) if text else None)
            cell.border = BOX
            cell.alignment = Alignment(wrap_text="\n" in text, vertical="top")
    for r, row in enumerate(t.grid()):
        for c, lines in enumerate(row):
            if lines:
                ws.cell(top + r, c + 1).font = font(lines[0])
    for c in range(len(t.cols) - 1):
        dim = ws.column_dimensions[get_column_letter(c + 1)]
        dim.width = max(dim.width or 8.43, (t.cols[c + 1] - t.cols[c]) / 5.25)
    return top + len(t.cells)


def put_picture(ws, data, page):
    img = XImage(io.BytesIO(data))
    img.width, img.height = page.width * 96 / 72, page.height * 96 / 72
    ws.add_image(img, "A1")


def write(all_pages, path, opts):
    wb = Workbook()
    wb.remove(wb.active)
    for page in all_pages:
        ws = wb.create_sheet("Page %d" % (page.index + 1))
        if page.picture:
            put_picture(ws, page.picture, page)
            continue
        rtl = sum(ln.rtl for ln in page.lines) * 2 > len(page.lines)
        ws.sheet_view.rightToLeft = rtl
        items = [(t.y0, t) for t in page.tables] + rows_by_y(page.lines, rtl)
        row = 1
        for _, item in sorted(items, key=lambda it: it[0]):
            if isinstance(item, pages.Table):
                row = put_table(ws, row, item) + 1
                continue
            for c, ln in enumerate(item):
                cell = ws.cell(row, c + 1, value(ln.text))
                cell.font = font(ln)
            row += 1
    wb.save(path)
