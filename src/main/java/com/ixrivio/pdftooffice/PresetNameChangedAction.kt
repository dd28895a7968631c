/*
 * Stores the edited preset name, keeping at most its first 40 characters.
 */
package com.ixrivio.pdftooffice

import androidx.compose.runtime.MutableState

class PresetNameChangedAction(private val presetName: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        presetName.value = it.take(40)
    }
}
