/*
 * Implements a Boolean callback for the shapes setting: the new value goes into its state, and
 * then the activity and all twelve setting states are passed to MainActivity.save.
 */
package com.ixrivio.pdftooffice

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * The shapes state leads the constructor, while the save call places it third; since most
 * arguments share the Boolean state type, a swapped position would compile without error.
 */
class ShapesToggle(
    private val shapesDelegate: MutableState<Boolean>,
    private val activity: MainActivity,
    private val formatsDelegate: MutableState<Set<String>>,
    private val editableDelegate: MutableState<Boolean>,
    private val ocrDelegate: MutableState<Boolean>,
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
        // The assignment comes before save, so the shapes value save receives already matches the
        // value passed in.
        shapesDelegate.value = enabled; MainActivity.save(activity, formatsDelegate, editableDelegate, shapesDelegate, ocrDelegate, ocrIdmlDelegate, dpiDelegate, flowDelegate, artDelegate, tablesDelegate, groupDelegate, origFontsDelegate, stylesDelegate)
    }
}
