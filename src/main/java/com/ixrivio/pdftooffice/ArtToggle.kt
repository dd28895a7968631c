/*
 * Implements a Boolean callback that writes the new value into the art state, then hands the
 * activity and all twelve setting states to MainActivity.save.
 */
package com.ixrivio.pdftooffice

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * The art state comes first in the constructor, but the save call uses its own fixed argument
 * order, and many of those arguments share the Boolean state type, so reordering them would still
 * compile.
 */
class ArtToggle(
    private val artDelegate: MutableState<Boolean>,
    private val activity: MainActivity,
    private val formatsDelegate: MutableState<Set<String>>,
    private val editableDelegate: MutableState<Boolean>,
    private val shapesDelegate: MutableState<Boolean>,
    private val ocrDelegate: MutableState<Boolean>,
    private val ocrIdmlDelegate: MutableState<Boolean>,
    private val dpiDelegate: MutableIntState,
    private val flowDelegate: MutableState<Boolean>,
    private val tablesDelegate: MutableState<Boolean>,
    private val groupDelegate: MutableState<Boolean>,
    private val origFontsDelegate: MutableState<Boolean>,
    private val stylesDelegate: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        // The assignment runs before save, so save already receives the new art value; false
        // clears it the same way true sets it.
        artDelegate.value = enabled; MainActivity.save(activity, formatsDelegate, editableDelegate, shapesDelegate, ocrDelegate, ocrIdmlDelegate, dpiDelegate, flowDelegate, artDelegate, tablesDelegate, groupDelegate, origFontsDelegate, stylesDelegate)
    }
}
