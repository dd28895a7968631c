/*
 * Flips whether "idml" is in the selected-formats set on each call, then passes the activity, the
 * updated set and every other setting state to MainActivity.save.
 */
package com.ixrivio.pdftooffice

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * Unlike the Boolean toggles, this takes no argument, so the result depends only on the set
 * currently held in the formats state.
 */
class IdmlFormatToggle(
    private val formatsDelegate: MutableState<Set<String>>,
    private val activity: MainActivity,
    private val editableDelegate: MutableState<Boolean>,
    private val shapesDelegate: MutableState<Boolean>,
    private val ocrDelegate: MutableState<Boolean>,
    private val ocrIdmlDelegate: MutableState<Boolean>,
    private val dpiDelegate: MutableIntState,
    private val flowDelegate: MutableState<Boolean>,
    private val artDelegate: MutableState<Boolean>,
    private val tablesDelegate: MutableState<Boolean>,
    private val groupDelegate: MutableState<Boolean>,
    private val origFontsDelegate: MutableState<Boolean>,
    private val stylesDelegate: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // A new set is built with minus or plus instead of changing the old one, so the state gets
        // a fresh value; for example a set holding only "docx" becomes "docx" plus "idml", and a
        // second call returns just "docx".
        val formats = formatsDelegate.value; formatsDelegate.value = if (formats.contains("idml")) formats - "idml" else formats + "idml"; MainActivity.save(activity, formatsDelegate, editableDelegate, shapesDelegate, ocrDelegate, ocrIdmlDelegate, dpiDelegate, flowDelegate, artDelegate, tablesDelegate, groupDelegate, origFontsDelegate, stylesDelegate)
    }
}
