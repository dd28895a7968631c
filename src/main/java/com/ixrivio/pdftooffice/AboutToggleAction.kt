/*
 * Inverts a shared Compose boolean each time this no-argument callback is invoked.
 */
package com.ixrivio.pdftooffice

import androidx.compose.runtime.MutableState

// Toggles the about section.
class AboutToggleAction(
    private val about: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        about.value = !about.value
    }
}
