/*
 * Implements a Boolean callback that writes the new value into the tables state and then passes
 * the activity and every setting state to MainActivity.save.
 */
package com.ixrivio.pdftooffice

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * The tables state comes first in the constructor but comes after the art state in the save call;
 * keeping that argument order matters because most of the states share one type.
 */
class TablesToggle(
    private val tablesDelegate: MutableState<Boolean>,
    private val activity: MainActivity,
    private val formatsDelegate: MutableState<Set<String>>,
    private val editableDelegate: MutableState<Boolean>,
    private val shapesDelegate: MutableState<Boolean>,
    private val ocrDelegate: MutableState<Boolean>,
    private val ocrIdmlDelegate: MutableState<Boolean>,
    private val dpiDelegate: MutableIntState,
    private val flowDelegate: MutableState<Boolean>,
    private val artDelegate: MutableState<Boolean>,
    private val groupDelegate: MutableState<Boolean>,
    private val origFontsDelegate: MutableState<Boolean>,
    private val stylesDelegate: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        // The state is updated before save runs, so save gets the new tables flag together with
        // the current values of the other eleven states.
        tablesDelegate.value = enabled; MainActivity.save(activity, formatsDelegate, editableDelegate, shapesDelegate, ocrDelegate, ocrIdmlDelegate, dpiDelegate, flowDelegate, artDelegate, tablesDelegate, groupDelegate, origFontsDelegate, stylesDelegate)
    }
}
