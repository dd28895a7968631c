// Stand-in for Chaquopy's runtime (Chaquopy only runs inside an APK): the app's Python runs in
// /usr/bin/python3 (stubs/python/chaquopy_host.py), one JSON object a line each way.
package com.chaquo.python

import java.io.File
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Base64
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

class Python private constructor(proc: Process) {

    open class Platform

    private val input = proc.inputStream.reader().buffered(1 shl 16)
    private val output = proc.outputStream.writer().buffered(1 shl 16)
    // Java objects passed to Python, by id; emptied when the outermost call returns.
    private val handles = HashMap<Int, Any>()
    private var depth = 0

    fun getModule(name: String) =
        PyObject(this, name, request(JSONObject().put("op", "import").put("module", name)))

    @Synchronized
    internal fun call(module: String, name: String, args: Array<out Any?>): String {
        val list = JSONArray()
        for (a in args) list.put(toJson(a))
        return request(
            JSONObject().put("op", "call").put("module", module).put("name", name).put("args", list),
        )
    }

    // Sends msg and serves Python's calls into Java until its reply arrives.
    @Synchronized
    private fun request(msg: JSONObject): String {
        depth++
        try {
            send(msg)
            while (true) {
                val reply = JSONObject(input.readLine() ?: throw PyException("python3 exited"))
                if (reply.has("op")) send(serve(reply))
                else if (reply.has("err")) throw PyException(reply.getString("err"))
                else return reply.getString("ok")
            }
        } finally {
            if (--depth == 0) handles.clear()
        }
    }

    private fun send(msg: JSONObject) {
        output.write(msg.toString())
        output.write("\n")
        output.flush()
    }

    private fun serve(req: JSONObject): JSONObject = try {
        val target = req.getJSONObject("target")
        val args = req.getJSONArray("args")
        // A Java object that Python keeps past the outermost call has been cleared from handles
        // and fails here as stale. Under Chaquopy, a Python reference to a Java object stays
        // usable for as long as Python holds it.
        val obj = if (target.has("h")) handles[target.getInt("h")] ?: error("stale Java object") else null
        val cls = obj?.javaClass ?: Class.forName(target.getString("cls"))
        val name = req.getString("name")
        val (method, params) = cls.methods
            .filter { it.name == name && it.parameterCount == args.length() }
            .filter { obj != null || Modifier.isStatic(it.modifiers) }
            .firstNotNullOfOrNull { m -> runCatching { m to convert(m, args) }.getOrNull() }
            ?: throw NoSuchMethodException("${cls.name}.$name with ${args.length()} arguments")
        JSONObject().put("ok", toJson(method.invoke(obj, *params)))
    } catch (e: Throwable) {
        JSONObject().put("err", ((e as? InvocationTargetException)?.targetException ?: e).toString())
    }

    private fun convert(m: Method, args: JSONArray) =
        Array(args.length()) { fromJson(args.get(it), m.parameterTypes[it]) }

    private fun fromJson(v: Any?, type: Class<*>): Any? = when {
        v == null || v == JSONObject.NULL -> null
        type == FloatArray::class.java -> floats(v)
        type == LongArray::class.java -> longs(v)
        type == IntArray::class.java -> longs(v).map { it.toInt() }.toIntArray()
        type == String::class.java -> v as String
        else -> when (type.kotlin.javaObjectType) {
            Int::class.javaObjectType -> (v as Number).toInt()
            Long::class.javaObjectType -> (v as Number).toLong()
            Float::class.javaObjectType -> (v as Number).toFloat()
            Double::class.javaObjectType -> (v as Number).toDouble()
            Boolean::class.javaObjectType -> v as Boolean
            else -> if (v is JSONObject && v.has("h")) handles[v.getInt("h")] else v
        }
    }

    private fun floats(v: Any): FloatArray {
        if (v is JSONObject && v.has("f32")) {
            val buf = ByteBuffer.wrap(Base64.getDecoder().decode(v.getString("f32")))
                .order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer()
            return FloatArray(buf.remaining()).also { buf.get(it) }
        }
        val a = numbers(v)
        return FloatArray(a.length()) { a.getDouble(it).toFloat() }
    }

    private fun longs(v: Any): LongArray {
        val a = numbers(v)
        return LongArray(a.length()) { a.getLong(it) }
    }

    private fun numbers(v: Any) = if (v is JSONObject) v.getJSONArray("i64") else v as JSONArray

    private fun toJson(v: Any?): Any = when (v) {
        null, is Unit -> JSONObject.NULL
        is Boolean, is Number, is String -> v
        is FloatArray -> {
            val buf = ByteBuffer.allocate(v.size * 4).order(ByteOrder.LITTLE_ENDIAN)
            buf.asFloatBuffer().put(v)
            JSONObject().put("f32", Base64.getEncoder().encodeToString(buf.array()))
        }
        is LongArray -> JSONObject().put("i64", JSONArray().apply { v.forEach { put(it) } })
        is IntArray -> JSONObject().put("i64", JSONArray().apply { v.forEach { put(it) } })
        is Array<*> -> JSONArray().apply { v.forEach { put(toJson(it)) } }
        is List<*> -> JSONArray().apply { v.forEach { put(toJson(it)) } }
        else -> JSONObject().put("h", (handles.size + 1).also { handles[it] = v })
    }

    companion object {
        private var instance: Python? = null

        @JvmStatic
        @Synchronized
        fun isStarted() = instance != null

        @JvmStatic
        @Synchronized
        fun start(platform: Platform) {
            check(instance == null) { "Python is already started" }
            val src = File(System.getProperty("chaquopy.src", "src/main/python")).absoluteFile
            val stubs = File(System.getProperty("chaquopy.stubs", "stubs/python")).absoluteFile
            val builder = ProcessBuilder("/usr/bin/python3", File(stubs, "chaquopy_host.py").path)
            builder.environment()["PYTHONPATH"] = "$src${File.pathSeparator}$stubs"
            builder.environment()["PYTHONDONTWRITEBYTECODE"] = "1"
            val proc = builder.start()
            Runtime.getRuntime().addShutdownHook(Thread { proc.destroy() })
            thread(isDaemon = true, name = "python3 stderr") { proc.errorStream.copyTo(System.err) }
            instance = Python(proc)
        }

        @JvmStatic
        @Synchronized
        fun getInstance() = instance ?: throw IllegalStateException("Python is not started")
    }
}
