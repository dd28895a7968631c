# Stand-in for Chaquopy's runtime (Chaquopy only runs inside an APK): the JVM's com.chaquo.python
# stubs start this, and speak to it one JSON object a line over stdin/stdout.
import importlib, json, os, sys, threading, traceback

import java

inp = sys.stdin.buffer
out = os.fdopen(os.dup(1), "wb")
os.dup2(2, 1)  # stray prints, even from C code, go to stderr, never into the protocol
sys.stdout = sys.stderr
lock = threading.RLock()


def send(msg):
    with lock:
        out.write(json.dumps(msg, separators=(",", ":")).encode() + b"\n")
        out.flush()


def receive():
    line = inp.readline()
    if not line:
        os._exit(0)
    return json.loads(line)


def serve(req):
    try:
        module = importlib.import_module(req["module"])
        if req["op"] == "import":
            return {"ok": str(module)}
        return {"ok": str(getattr(module, req["name"])(*java.decode(req["args"])))}
    except BaseException as e:
        return {"err": "".join(traceback.format_exception_only(e)) + "\n" + traceback.format_exc()}


def exchange(msg):
    """Sends a call into Java and serves the JVM's calls until its reply arrives."""
    with lock:
        send(msg)
        while "op" in (reply := receive()):
            send(serve(reply))
    if "err" in reply:
        raise java.JavaException(reply["err"])
    return java.decode(reply["ok"])


java.exchange = exchange
while True:
    send(serve(receive()))
