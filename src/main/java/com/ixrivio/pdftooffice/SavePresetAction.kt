/*
 * Saves the current settings as a preset under the typed name, replacing any preset that already
 * has that name, and persists the list. A blank name only sets a status message.
 */
package com.ixrivio.pdftooffice

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.json.JSONArray
import org.json.JSONObject
import com.ixrivio.pdftooffice.ScreenBody.Companion.cur

class SavePresetAction(
    private val activity: MainActivity,
    private val saved: JSONArray,
    private val presetName: MutableState<String>,
    private val editable: MutableState<Boolean>,
    private val flow: MutableState<Boolean>,
    private val art: MutableState<Boolean>,
    private val shapes: MutableState<Boolean>,
    private val group: MutableState<Boolean>,
    private val tables: MutableState<Boolean>,
    private val styles: MutableState<Boolean>,
    private val origFonts: MutableState<Boolean>,
    private val dpi: MutableIntState,
    private val ocr: MutableState<Boolean>,
    private val ocrIdml: MutableState<Boolean>,
    private val presets: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Stored names are trimmed as well, so the comparison below treats " a " and "a" as the
        // same preset.
        val name = presetName.value.trim()
        if (name.isEmpty()) {
            activity.status = T("Type a name for these settings first.")
        } else {
            // A preset with the same name is replaced by the new one
            val next = JSONArray()
            for (i in 0 until saved.length()) {
                // optJSONObject yields null for entries that are not objects, so those entries are
                // dropped from the rebuilt list.
                val p = saved.optJSONObject(i)
                if (p != null && p.optString("name") != name) next.put(p)
            }
            val s = cur(editable, flow, art, shapes, group, tables, styles, origFonts, dpi, ocr, ocrIdml)
            // The new entry is appended, so a preset replaced by name moves to the last position.
            next.put(JSONObject().put("name", name).put("s", s))
            presets.value = next.toString()
            // Stores the same JSON string as the state, under "presets", so the two agree.
            activity.prefs.edit().putString("presets", presets.value).apply()
            presetName.value = ""
            activity.status = T("Saved as “%s”.", name)
        }
    }
}
