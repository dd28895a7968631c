/*
 * Implements a Boolean callback that stores the new value in the OCR state and then hands the
 * activity plus every setting state to MainActivity.save.
 */
package com.ixrivio.pdftooffice

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * The OCR state is listed first here, but in the save call it sits between the shapes and OCR IDML
 * states; the many Boolean states must keep those positions.
 */
class OcrToggle(
    private val ocrDelegate: MutableState<Boolean>,
    private val activity: MainActivity,
    private val formatsDelegate: MutableState<Set<String>>,
    private val editableDelegate: MutableState<Boolean>,
    private val shapesDelegate: MutableState<Boolean>,
    private val ocrIdmlDelegate: MutableState<Boolean>,
    private val dpiDelegate: MutableIntState,
    private val flowDelegate: MutableState<Boolean>,
    private val artDelegate: MutableState<Boolean>,
    private val tablesDelegate: MutableState<Boolean>,
    private val groupDelegate: MutableState<Boolean>,
    private val origFontsDelegate: MutableState<Boolean>,
    private val stylesDelegate: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        // Because the OCR state is assigned first, save receives the new value alongside the other
        // settings as they currently stand.
        ocrDelegate.value = enabled; MainActivity.save(activity, formatsDelegate, editableDelegate, shapesDelegate, ocrDelegate, ocrIdmlDelegate, dpiDelegate, flowDelegate, artDelegate, tablesDelegate, groupDelegate, origFontsDelegate, stylesDelegate)
    }
}
