// Stand-in for Chaquopy's runtime (Chaquopy only runs inside an APK): a module, or the text of
// a call's result.
package com.chaquo.python

class PyObject internal constructor(
    private val python: Python,
    private val module: String?,
    private val text: String,
) {
    fun callAttr(name: String, vararg args: Any?): PyObject {
        val module = module ?: throw UnsupportedOperationException("only a module's functions can be called")
        return PyObject(python, null, python.call(module, name, args))
    }

    override fun toString() = text
}
