package com.ixrivio.pdftooffice

import androidx.compose.runtime.MutableState

// Toggles Arabic mode and persists the new choice.
class ArabicToggleAction(
    private val activity: MainActivity,
    private val arabic: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Saves the value the state is about to take, so the flip below must come after this read.
        L.save(activity, !arabic.value)
        arabic.value = !arabic.value
    }
}
