package com.ixrivio.pdftooffice

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * Click handler that switches origFonts off. The other holders are kept only to pass to
 * save.
 */
class OrigFontsOffClick(
    private val origFonts: MutableState<Boolean>,
    private val activity: MainActivity,
    private val fmts: MutableState<Set<String>>,
    private val editable: MutableState<Boolean>,
    private val shapes: MutableState<Boolean>,
    private val ocr: MutableState<Boolean>,
    private val ocrIdml: MutableState<Boolean>,
    private val dpi: MutableIntState,
    private val flow: MutableState<Boolean>,
    private val art: MutableState<Boolean>,
    private val tables: MutableState<Boolean>,
    private val group: MutableState<Boolean>,
    private val styles: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Set before save, which receives the holders themselves, so the saved settings
        // already include false.
        origFonts.value = false
        MainActivity.save(activity,
            fmts, editable, shapes,
            ocr, ocrIdml, dpi, flow,
            art, tables, group,
            origFonts, styles
        )
    }
}
