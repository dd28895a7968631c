/*
 * Empties the activity's picked list and resets its status text when invoked.
 */
package com.ixrivio.pdftooffice

class ClearPickedAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.picked.clear()
        activity.status = ""
    }
}
