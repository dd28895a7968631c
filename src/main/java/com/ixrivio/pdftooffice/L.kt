/*
 * Keeps one process-wide Arabic-or-English flag: load reads it from the "lang" setting, and save
 * writes the flag and that setting together.
 */
package com.ixrivio.pdftooffice

import android.content.Context
import java.util.Locale

object L {
    @Volatile var arabic = false

    fun load(ctx: Context) {
        val saved = ctx.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("lang", null)
        // With no saved choice, a device language of "ar" selects Arabic.
        arabic = (saved ?: Locale.getDefault().language) == "ar"
    }

    fun save(ctx: Context, ar: Boolean) {
        arabic = ar
        ctx.getSharedPreferences("settings", Context.MODE_PRIVATE)
            .edit().putString("lang", if (ar) "ar" else "en").apply()
    }
}
