package com.ixrivio.pdftooffice

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import java.nio.FloatBuffer

/**
 * Static entry points around ONNX Runtime, caching one session per model path.
 */
object OrtBridge {
    private val env: OrtEnvironment by lazy { OrtEnvironment.getEnvironment() }
    private val sessions = HashMap<String, OrtSession>()

    /**
     * Opens (or reuses) a session for the .onnx at [path]. Returns the model's first
     * input name.
     */
    @JvmStatic
    @Synchronized
    fun open(path: String): String {
        val session = sessions.getOrPut(path) {
            val opts = OrtSession.SessionOptions().apply { setIntraOpNumThreads(4) }
            env.createSession(path, opts)
        }
        return session.inputNames.first()
    }

    /**
     * Runs [path]'s session. [data]/[shape] describe a float32 input tensor. Returns
     * Array<Any?>{ FloatArray output, LongArray outputShape } — always output[0].
     */
    @JvmStatic
    fun run(path: String, input: String, data: FloatArray, shape: LongArray): Array<Any?> {
        // The lock covers only the map lookup, so inference runs outside it and calls for
        // different models don't wait on each other.
        val session = synchronized(this) {
            sessions[path] ?: error("model not open: $path")
        }
        val tensor = OnnxTensor.createTensor(env, FloatBuffer.wrap(data), shape)
        // Both `use` blocks close the input tensor and the result once the output is copied into a
        // fresh FloatArray.
        return tensor.use {
            session.run(mapOf(input to it)).use { result ->
                val out = result[0] as OnnxTensor
                val buf = out.floatBuffer
                val arr = FloatArray(buf.remaining())
                buf.get(arr)
                arrayOf<Any?>(arr, out.info.shape)
            }
        }
    }
}
