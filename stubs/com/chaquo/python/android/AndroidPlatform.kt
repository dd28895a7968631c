// Stand-in for Chaquopy's runtime (Chaquopy only runs inside an APK): keeps the Context only.
package com.chaquo.python.android

import android.content.Context
import com.chaquo.python.Python

class AndroidPlatform(val context: Context) : Python.Platform()
