// Stand-in for Chaquopy's runtime (Chaquopy only runs inside an APK): a Python exception, its
// message holding Python's exception text and traceback.
package com.chaquo.python

class PyException(message: String) : RuntimeException(message)
