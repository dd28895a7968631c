/*
 * Renders the body of the presets card from a list of built-in presets, a JSON array of saved
 * presets and the shared conversion option states. Built-ins and saved presets appear as pills.
 * Each pill is highlighted when matchesPreset finds the current option states equal to its
 * settings object, and tapping it runs an action that applies those settings. Saved presets also
 * get a delete control, and a final row saves the current options under a typed name. Every
 * control is disabled while activity.busy is true.
 */
package com.ixrivio.pdftooffice

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import org.json.JSONArray
import org.json.JSONObject
import com.ixrivio.pdftooffice.ScreenBody.Companion.matchesPreset

/** Presets card body: built-in presets, saved presets, and save-new row. */
class PresetsContent(
    private val builtins: List<Triple<String, String, JSONObject?>>,
    private val saved: JSONArray,
    private val palette: Palette,
    private val activity: MainActivity,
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
    private val fmts: MutableState<Set<String>>,
    private val presets: MutableState<String>,
    private val presetName: MutableState<String>,
) {
    /**
     * The scope parameter is not read. The weight modifiers below take their scope from the
     * enclosing Row blocks.
     */
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // Bottom alignment lines the smaller muted caption up with the bold title's baseline area
        // rather than centring it.
        Row(verticalAlignment = Alignment.Bottom) {
            Text(T("Presets"),
                fontWeight = FontWeight.Bold, color = palette.strong)
            Spacer(Modifier.width(8.dp))
            Text(T("settings that worked, one tap away"),
                fontSize = 12.sp, color = palette.muted)
        }
        // Built-ins are laid out two per row. With five built-ins the rows hold 2, 2 and 1, and
        // the last pill's weight of 1f lets it fill its row alone.
        builtins.chunked(2).forEach { pair ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Each built-in's settings object is asserted non-null with s!!, so a Triple with
                // a null third element throws during composition.
                pair.forEach { (name, blurb, s) ->
                    Pill(T(name), matchesPreset(editable, flow, art, shapes, group, tables,
                            styles, origFonts, dpi, ocr, ocrIdml, s!!), palette,
                        Modifier.weight(1f), T(blurb), !activity.busy,
                        ApplyPresetAction(s, editable, flow, art, shapes, group, tables,
                            styles, origFonts, dpi, ocr, ocrIdml, activity, fmts))
                }
            }
        }
        // The saved array is re-read on every composition, so deletions and saves show up as soon
        // as something triggers recomposition.
        for (i in 0 until saved.length()) {
            // Entries that are not JSON objects are skipped without a row.
            val p = saved.optJSONObject(i) ?: continue
            // A saved preset without an "s" object falls back to an empty one, which is passed
            // both to matchesPreset and to the apply action.
            val s = p.optJSONObject("s") ?: JSONObject()
            Row(verticalAlignment = Alignment.CenterVertically) {
                Pill(
                    p.optString("name"),
                    matchesPreset(editable, flow, art, shapes, group, tables, styles,
                        origFonts, dpi, ocr, ocrIdml, s),
                    palette, Modifier.weight(1f), T("your preset"), !activity.busy,
                    ApplySettingsAction(s, editable, flow, art, shapes, group, tables,
                        styles, origFonts, dpi, ocr, ocrIdml, activity, fmts),
                )
                // The delete action captures the index i at composition time, so it refers to this
                // entry's position in saved.
                Text("✕",
                    Modifier
                        .clickable(!activity.busy,
                            onClick = DeletePresetAction(saved, i, activity, presets))
                        .padding(12.dp),
                    color = palette.muted)
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The change handler is remembered so one instance survives recompositions. The other
            // actions are rebuilt each time.
            OutlinedTextField(
                value = presetName.value, onValueChange = remember { PresetNameChangedAction(presetName) },
                placeholder = { Text(T("preset name")) },
                singleLine = true, enabled = !activity.busy,
                modifier = Modifier.weight(1f))
            // Save receives the name state, saved and presets plus every option state, so it can
            // record the current settings under the typed name.
            Text(
                T("Save"),
                Modifier
                    .clickable(!activity.busy,
                        onClick = SavePresetAction(activity, saved, presetName, editable, flow, art,
                            shapes, group, tables, styles, origFonts, dpi, ocr, ocrIdml, presets))
                    .padding(12.dp),
                color = palette.accent,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}
