/*
 * Turns the flow setting off and persists the full set of settings, the mirror of FlowOnAction,
 * which sets it to true.
 */
package com.ixrivio.pdftooffice

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.ixrivio.pdftooffice.MainActivity.Companion.save

class FlowOffAction(
    private val flow: MutableState<Boolean>,
    private val activity: MainActivity,
    private val fmts: MutableState<Set<String>>,
    private val editable: MutableState<Boolean>,
    private val shapes: MutableState<Boolean>,
    private val ocr: MutableState<Boolean>,
    private val ocrIdml: MutableState<Boolean>,
    private val dpi: MutableIntState,
    private val art: MutableState<Boolean>,
    private val tables: MutableState<Boolean>,
    private val group: MutableState<Boolean>,
    private val origFonts: MutableState<Boolean>,
    private val styles: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Saving still happens when flow was already false.
        flow.value = false
        // save is passed the state holders, so it sees flow as false after the assignment above.
        save(activity, fmts, editable, shapes, ocr, ocrIdml, dpi, flow, art, tables, group, origFonts, styles)
    }
}
