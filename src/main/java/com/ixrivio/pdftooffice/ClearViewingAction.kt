/*
 * Nulls activity.viewing, so ScreenBody stops drawing the preview overlay.
 */
package com.ixrivio.pdftooffice

class ClearViewingAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.viewing = null
    }
}
