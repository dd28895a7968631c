/*
 * Removes one saved preset when invoked, then publishes the shortened list both to the state and
 * to preferences.
 */
package com.ixrivio.pdftooffice

import androidx.compose.runtime.MutableState
import org.json.JSONArray

class DeletePresetAction(
    private val saved: JSONArray,
    private val index: Int,
    private val activity: MainActivity,
    private val presets: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        val next = JSONArray()
        // Copies every entry except the one at index, so an index out of range copies them all.
        for (i in 0 until saved.length()) if (i != index) next.put(saved.get(i))
        presets.value = next.toString()
        activity.prefs.edit().putString("presets", presets.value).apply()
    }
}
