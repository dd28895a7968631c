/*
 * Passes its Saved item to activity.share when invoked as a click callback.
 */
package com.ixrivio.pdftooffice

class ShareSavedAction(private val activity: MainActivity, private val saved: Saved) : () -> Unit {
    override fun invoke() {
        activity.share(saved)
    }
}
