/*
 * Implements a Boolean callback that records the new value in the OCR IDML state, then passes the
 * activity and all twelve setting states to MainActivity.save.
 */
package com.ixrivio.pdftooffice

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * This state is separate from the plain OCR state, which this class only forwards; the save call
 * keeps one fixed argument order that differs from the constructor's.
 */
class OcrIdmlToggle(
    private val ocrIdmlDelegate: MutableState<Boolean>,
    private val activity: MainActivity,
    private val formatsDelegate: MutableState<Set<String>>,
    private val editableDelegate: MutableState<Boolean>,
    private val shapesDelegate: MutableState<Boolean>,
    private val ocrDelegate: MutableState<Boolean>,
    private val dpiDelegate: MutableIntState,
    private val flowDelegate: MutableState<Boolean>,
    private val artDelegate: MutableState<Boolean>,
    private val tablesDelegate: MutableState<Boolean>,
    private val groupDelegate: MutableState<Boolean>,
    private val origFontsDelegate: MutableState<Boolean>,
    private val stylesDelegate: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        // The write happens before save, so the saved OCR IDML value is the one just received,
        // whether it is true or false.
        ocrIdmlDelegate.value = enabled; MainActivity.save(activity, formatsDelegate, editableDelegate, shapesDelegate, ocrDelegate, ocrIdmlDelegate, dpiDelegate, flowDelegate, artDelegate, tablesDelegate, groupDelegate, origFontsDelegate, stylesDelegate)
    }
}
