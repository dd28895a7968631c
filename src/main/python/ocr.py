"""Reads text lines on a page picture with PaddleOCR's PP-OCRv4 models (run by OrtBridge)."""
import io
import math
import os

import numpy as np
from PIL import Image

import pages

DET = "ch_PP-OCRv4_det_infer.onnx"
REC = "ch_PP-OCRv4_rec_infer.onnx"
KEYS = "ppocr_keys_v1.txt"
LIMIT, THRESH, BOX_THRESH, UNCLIP, MIN_SIZE, DROP = 960, 0.3, 0.6, 1.5, 3, 0.5
REC_H, REC_W, BATCH = 48, 320, 8
MEAN = np.array([0.485, 0.456, 0.406], np.float32)
STD = np.array([0.229, 0.224, 0.225], np.float32)
_inputs, _keys = {}, {}


def _run(path, x):
    from java import jclass
    bridge = jclass("com.ixrivio.pdftooffice.OrtBridge")
    if path not in _inputs:
        _inputs[path] = str(bridge.open(path))
    x = np.ascontiguousarray(x, dtype=np.float32)
    out = bridge.run(path, _inputs[path], x.ravel(), [int(v) for v in x.shape])
    return np.asarray(out[0], dtype=np.float32).reshape([int(v) for v in out[1]])


def _keys_of(path):
    if path not in _keys:
        with open(path, encoding="utf-8") as f:
            _keys[path] = [""] + f.read().splitlines() + [" "]
    return _keys[path]


def _runs_components(mask):
    """8-connected components of a boolean mask, labelled run by run: returns boxes and pixel counts."""
    h, w = mask.shape
    p = np.zeros((h, w + 2), np.int8)
    p[:, 1:-1] = mask
    d = np.diff(p, axis=1)
    rows, starts = np.nonzero(d == 1)
    ends = np.nonzero(d == -1)[1]
    n = len(starts)
    if not n:
        return []
    parent = list(range(n))

    first = np.searchsorted(rows, np.arange(h + 1)).tolist()
    s, e = starts.tolist(), ends.tolist()
    for r in range(h - 1):
        i, i1, j, j1 = first[r], first[r + 1], first[r + 1], first[r + 2]
        while i < i1 and j < j1:
            if s[i] <= e[j] and s[j] <= e[i]:
                a, b = pages.root(parent, i), pages.root(parent, j)
                if a != b:
                    parent[b] = a
            if e[i] < e[j]:
                i += 1
            else:
                j += 1
    _, lab = np.unique([pages.root(parent, i) for i in range(n)], return_inverse=True)
    k = lab.max() + 1
    x0 = np.full(k, w); y0 = np.full(k, h); x1 = np.zeros(k, int); y1 = np.zeros(k, int)
    np.minimum.at(x0, lab, starts); np.maximum.at(x1, lab, ends)
    np.minimum.at(y0, lab, rows); np.maximum.at(y1, lab, rows + 1)
    count = np.bincount(lab, weights=ends - starts)
    return list(zip(x0.tolist(), y0.tolist(), x1.tolist(), y1.tolist(), count.tolist()))


def _detect(path, img):
    w, h = img.size
    scale = min(1.0, LIMIT / max(w, h))
    rw = max(32, int(round(w * scale / 32)) * 32)
    rh = max(32, int(round(h * scale / 32)) * 32)
    x = np.asarray(img.resize((rw, rh), Image.BILINEAR), np.float32)[:, :, ::-1] / 255.0
    x = ((x - MEAN) / STD).transpose(2, 0, 1)[None]
    prob = _run(path, x)[0, 0]
    fx, fy = w / rw, h / rh
    boxes = []
    for x0, y0, x1, y1, _ in _runs_components(prob > THRESH):
        bw, bh = x1 - x0, y1 - y0
        if min(bw, bh) < MIN_SIZE or prob[y0:y1, x0:x1].mean() < BOX_THRESH:
            continue
        d = bw * bh * UNCLIP / (2.0 * (bw + bh))
        if min(bw, bh) + 2 * d < MIN_SIZE + 2:
            continue
        boxes.append((max(0, int(round((x0 - d) * fx))), max(0, int(round((y0 - d) * fy))),
                      min(w, int(round((x1 + d) * fx))), min(h, int(round((y1 + d) * fy)))))
    return [b for b in boxes if b[2] > b[0] and b[3] > b[1]]


def _recognize(path, keys, crops):
    order = sorted(range(len(crops)), key=lambda i: crops[i].size[0] / crops[i].size[1])
    texts = [("", 0.0)] * len(crops)
    for k in range(0, len(order), BATCH):
        part = order[k:k + BATCH]
        ratio = max([REC_W / REC_H] + [crops[i].size[0] / crops[i].size[1] for i in part])
        width = int(math.ceil(REC_H * ratio))
        x = np.zeros((len(part), 3, REC_H, width), np.float32)
        for n, i in enumerate(part):
            c = crops[i]
            cw = min(width, int(math.ceil(REC_H * c.size[0] / c.size[1])))
            a = np.asarray(c.resize((cw, REC_H), Image.BILINEAR), np.float32)[:, :, ::-1]
            x[n, :, :, :cw] = (a / 255.0 - 0.5).transpose(2, 0, 1) / 0.5
        out = _run(path, x)
        if out.shape[-1] != len(keys):
            raise ValueError("recognition model gives %d classes, key list has %d" % (out.shape[-1], len(keys)))
        idx, conf = out.argmax(-1), out.max(-1)
        for n, i in enumerate(part):
            keep = idx[n] != 0
            keep[1:] &= idx[n][1:] != idx[n][:-1]
            chars = [keys[j] for j in idx[n][keep]]
            texts[i] = ("".join(chars), float(conf[n][keep].mean()) if chars else 0.0)
    return texts


def _reading_order(lines):
    lines = sorted(lines, key=lambda l: (l[1] + l[3]) / 2)
    rows, out = [], []
    for l in lines:
        if rows and (l[1] + l[3]) / 2 - rows[-1][0] < (rows[-1][1] + l[3] - l[1]) / 4:
            rows[-1][2].append(l)
        else:
            rows.append([(l[1] + l[3]) / 2, l[3] - l[1], [l]])
    for row in rows:
        out.extend(sorted(row[2], key=lambda l: l[0]))
    return out


def read_lines(files_dir, png):
    """Text lines on a page rendered to PNG bytes: [(x0, y0, x1, y1, text)] in the PNG's pixels."""
    models = os.path.join(files_dir, "paddle")
    img = Image.open(io.BytesIO(png)).convert("RGB")
    boxes = _detect(os.path.join(models, DET), img)
    if not boxes:
        return []
    crops = []
    for x0, y0, x1, y1 in boxes:
        c = img.crop((x0, y0, x1, y1))
        crops.append(c.transpose(Image.ROTATE_90) if c.size[1] >= 1.5 * c.size[0] else c)
    texts = _recognize(os.path.join(models, REC), _keys_of(os.path.join(models, KEYS)), crops)
    lines = [b + (t.strip(),) for b, (t, score) in zip(boxes, texts) if score >= DROP and t.strip()]
    return _reading_order(lines)
