# Stand-in for Chaquopy's `java` module (Chaquopy only runs inside an APK): Java objects and
# classes reached over chaquopy_host.py's pipe to the JVM.
import base64, sys
from array import array

exchange = None  # set by chaquopy_host


class JavaException(Exception):
    pass


class _Proxy:
    def __init__(self, target):
        self._target = target

    def __getattr__(self, name):
        if name.startswith("_"):
            raise AttributeError(name)
        return lambda *args: exchange(
            {"op": "jcall", "target": self._target, "name": name, "args": [encode(a) for a in args]})


def jclass(name):
    return _Proxy({"cls": name})


def _f32(a):
    if sys.byteorder == "big":
        a.byteswap()
    return a


def encode(v):
    if isinstance(v, _Proxy):
        return v._target
    if hasattr(v, "dtype"):  # numpy
        if v.ndim == 0:
            return v.item()
        if v.dtype.kind == "f":
            return {"f32": base64.b64encode(v.astype("<f4").tobytes()).decode()}
        return {"i64": v.astype("int64").ravel().tolist()}
    if isinstance(v, array):
        if v.typecode in "fd":
            return {"f32": base64.b64encode(_f32(array("f", v)).tobytes()).decode()}
        return {"i64": v.tolist()}
    if isinstance(v, (list, tuple)):
        return [encode(x) for x in v]
    return v


def decode(v):
    if isinstance(v, list):
        return [decode(x) for x in v]
    if isinstance(v, dict):
        if "f32" in v:
            a = array("f")
            a.frombytes(base64.b64decode(v["f32"]))
            return _f32(a)
        if "i64" in v:
            return v["i64"]
        return _Proxy(v)
    return v
