package com.ixrivio.pdftooffice

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * Change handler for the styles toggle. The other holders are kept only to pass to save.
 */
class StylesToggleChange(
    private val styles: MutableState<Boolean>,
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
    private val origFonts: MutableState<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        // The toggle's value is stored unchanged before save runs, so the saved settings
        // match what the toggle shows.
        styles.value = checked
        MainActivity.save(activity,
            fmts, editable, shapes,
            ocr, ocrIdml, dpi, flow,
            art, tables, group,
            origFonts, styles
        )
    }
}
