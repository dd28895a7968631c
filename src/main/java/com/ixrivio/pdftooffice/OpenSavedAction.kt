/*
 * Hands its Saved item to activity.open when invoked as a click callback.
 */
package com.ixrivio.pdftooffice

class OpenSavedAction(private val activity: MainActivity, private val saved: Saved) : () -> Unit {
    override fun invoke() {
        activity.open(saved)
    }
}
