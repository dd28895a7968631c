/*
 * Sets the resolution to the fixed value d given at construction, then persists every current
 * setting through save.
 */
package com.ixrivio.pdftooffice

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.ixrivio.pdftooffice.MainActivity.Companion.save

class DpiChangedAction(
    private val d: Int,
    private val dpi: MutableIntState,
    private val activity: MainActivity,
    private val fmts: MutableState<Set<String>>,
    private val editable: MutableState<Boolean>,
    private val shapes: MutableState<Boolean>,
    private val ocr: MutableState<Boolean>,
    private val ocrIdml: MutableState<Boolean>,
    private val flow: MutableState<Boolean>,
    private val art: MutableState<Boolean>,
    private val tables: MutableState<Boolean>,
    private val group: MutableState<Boolean>,
    private val origFonts: MutableState<Boolean>,
    private val styles: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Written before save, so the stored settings hold the new resolution and not the previous
        // one.
        dpi.intValue = d
        // The arguments follow the order save expects, which differs from this constructor's
        // order.
        save(activity, fmts, editable, shapes, ocr, ocrIdml, dpi, flow, art, tables, group, origFonts, styles)
    }
}
