/*
 * Adds or removes one format key in the set of chosen formats, then persists all settings through
 * save.
 */
package com.ixrivio.pdftooffice

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.ixrivio.pdftooffice.MainActivity.Companion.save

class FormatToggleAction(
    private val key: String,
    private val fmts: MutableState<Set<String>>,
    private val activity: MainActivity,
    private val editable: MutableState<Boolean>,
    private val shapes: MutableState<Boolean>,
    private val ocr: MutableState<Boolean>,
    private val ocrIdml: MutableState<Boolean>,
    private val dpi: MutableIntState,
    private val flow: MutableState<Boolean>,
    private val art: MutableState<Boolean>,
    private val tables: MutableState<Boolean>,
    private val group: MutableState<Boolean>,
    private val origFonts: MutableState<Boolean>,
    private val styles: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Set plus and minus return new sets, so the state gets a fresh value. For example, {"A"}
        // with key "B" becomes {"A","B"}, and invoking it again gives {"A"}.
        fmts.value = if (key in fmts.value) fmts.value - key else fmts.value + key
        save(activity, fmts, editable, shapes, ocr, ocrIdml, dpi, flow, art, tables, group, origFonts, styles)
    }
}
