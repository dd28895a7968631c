"""The engine's entry points, called from Kotlin (Engine.kt) through Chaquopy."""
import importlib
import json
import os
import traceback

import fitz

import pages

DEFAULTS = {"editable": True, "flow": False, "art": True, "shapes": False, "group": True, "tables": True,
            "styles": True, "origFonts": False, "ocr": False, "dpi": 200}
WRITERS = {"docx": "to_docx", "xlsx": "to_xlsx", "pptx": "to_pptx", "idml": "to_idml"}


def _reply(ok, written, error, log):
    return json.dumps({"ok": ok, "written": written, "error": error, "log": "\n".join(log)})


def read_scan(files_dir, page, scan, opts):
    """OCR: page's lines read from a picture of it; with art on, that picture, its text painted
    over with the colour beside it, becomes the page's artwork."""
    import ocr
    pix = scan.get_pixmap(dpi=opts["dpi"])
    boxes = [b for b in ocr.read_lines(files_dir, pix.tobytes("png")) if b[4].strip()]
    k = 72 / opts["dpi"]
    page.lines = [pages.Line(x0 * k, y0 * k, x1 * k, y1 * k, text.strip(), round((y1 - y0) * k * 0.75, 1),
                             rtl=pages.is_rtl(text)) for x0, y0, x1, y1, text in boxes]
    if opts["art"] and boxes:
        for box in boxes:
            r = fitz.Rect(box[:4]).irect & pix.irect
            if not r.is_empty:
                pix.set_rect(r, pix.pixel(r.x0, r.y0))
        page.art, page.images, page.shapes = pix.tobytes("png"), [], []


def out_path(out_dir, stem, fmt):
    if fmt == "idml":
        out_dir = os.path.join(out_dir, stem)
        os.makedirs(out_dir, exist_ok=True)
    return os.path.join(out_dir, "%s.%s" % (stem, fmt))


def convert(files_dir, pdf_path, out_dir, formats, options_json, progress):
    log = []
    try:
        opts = dict(DEFAULTS, **json.loads(options_json or "{}"))
        opts["shapes"] = opts["shapes"] and opts["art"]
        try:
            doc = fitz.open(pdf_path, filetype="pdf")
        except Exception as e:
            return _reply(False, [], "unreadable: %s" % e, log)
        with doc:
            if doc.needs_pass:
                return _reply(False, [], "unreadable: the file is password protected", log)
            if doc.page_count == 0:
                return _reply(False, [], "unreadable: no pages", log)
            fmts = [f.strip() for f in formats.split(",") if f.strip()]
            # InDesign always gets editable frames, vector paths and its images, whatever the Office options.
            variants = {fmt: dict(opts, editable=True, art=True, shapes=True) if fmt == "idml" else opts for fmt in fmts}
            reads = {}
            for i in range(doc.page_count):
                if progress.cancelled():
                    return _reply(False, [], "stopped", log)
                progress.onLine("page %d/%d" % (i + 1, doc.page_count))
                for fmt, o in variants.items():
                    key = json.dumps(o, sort_keys=True)
                    if len(reads.setdefault(key, [])) > i:
                        continue
                    page = pages.read_page(doc, i, o)
                    if o["ocr"] and o["editable"] and page.scanned:
                        read_scan(files_dir, page, doc[i], o)
                    reads[key].append(page)
            for read in reads.values():
                pages.set_headings(read)
            stem = os.path.splitext(os.path.basename(pdf_path))[0]
            written, failed = [], []
            for fmt in fmts:
                if progress.cancelled():
                    return _reply(False, [], "stopped", log)
                progress.onLine("writing %s" % fmt)
                try:
                    path = out_path(out_dir, stem, fmt)
                    o = variants[fmt]
                    importlib.import_module(WRITERS[fmt]).write(reads[json.dumps(o, sort_keys=True)], path, o)
                    written.append(path)
                except Exception as e:
                    failed.append("%s: %s" % (fmt, e))
                    log.append(traceback.format_exc())
        return _reply(bool(written), written, "; ".join(failed) or None, log)
    except Exception as e:
        log.append(traceback.format_exc())
        return _reply(False, [], str(e), log)


def preview(files_dir, local_path, html_path):
    import preview as _pv
    _pv.preview(local_path, html_path)
