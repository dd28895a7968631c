/*
 * Implements a Boolean callback for the group setting: the new value is stored in its state, and
 * then the activity and every setting state go to MainActivity.save.
 */
package com.ixrivio.pdftooffice

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * The constructor lists the group state first, while the save call keeps one shared argument
 * order; the same-typed Boolean states there must stay in their positions.
 */
class GroupToggle(
    private val groupDelegate: MutableState<Boolean>,
    private val activity: MainActivity,
    private val formatsDelegate: MutableState<Set<String>>,
    private val editableDelegate: MutableState<Boolean>,
    private val shapesDelegate: MutableState<Boolean>,
    private val ocrDelegate: MutableState<Boolean>,
    private val ocrIdmlDelegate: MutableState<Boolean>,
    private val dpiDelegate: MutableIntState,
    private val flowDelegate: MutableState<Boolean>,
    private val artDelegate: MutableState<Boolean>,
    private val tablesDelegate: MutableState<Boolean>,
    private val origFontsDelegate: MutableState<Boolean>,
    private val stylesDelegate: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        // Setting the value first means save sees the updated group flag together with the
        // unchanged values of the other eleven states.
        groupDelegate.value = enabled; MainActivity.save(activity, formatsDelegate, editableDelegate, shapesDelegate, ocrDelegate, ocrIdmlDelegate, dpiDelegate, flowDelegate, artDelegate, tablesDelegate, groupDelegate, origFontsDelegate, stylesDelegate)
    }
}
