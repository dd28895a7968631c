package com.ixrivio.pdftooffice

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.json.JSONObject
import com.ixrivio.pdftooffice.ScreenBody.Companion.applyPreset

/** Applies the settings in [json] to the live state. */
class ApplySettingsAction(
    private val json: JSONObject,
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
    private val activity: MainActivity,
    private val fmts: MutableState<Set<String>>,
) : () -> Unit {
    /**
     * Holding json and the states lets this serve as a plain () -> Unit callback. applyPreset
     * takes the same values, with json moved to the end.
     */
    override fun invoke() {
        applyPreset(editable, flow, art, shapes, group, tables, styles, origFonts, dpi, ocr, ocrIdml, activity, fmts, json)
    }
}
