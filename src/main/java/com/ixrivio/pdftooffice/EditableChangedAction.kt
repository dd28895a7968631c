/*
 * Handles a boolean change to the editable setting by storing the new value and then persisting
 * every setting through save.
 */
package com.ixrivio.pdftooffice

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.ixrivio.pdftooffice.MainActivity.Companion.save

class EditableChangedAction(
    private val editable: MutableState<Boolean>,
    private val activity: MainActivity,
    private val fmts: MutableState<Set<String>>,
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
) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        // Assigned before save, so the saved settings reflect this change, because save is passed
        // the state holders rather than their values.
        editable.value = it
        // The arguments follow save's order, not this constructor's.
        save(activity, fmts, editable, shapes, ocr, ocrIdml, dpi, flow, art, tables, group, origFonts, styles)
    }
}
