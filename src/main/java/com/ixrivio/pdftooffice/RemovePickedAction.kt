package com.ixrivio.pdftooffice

/**
 * Removes the one entry it was given from the activity's picked list.
 */
class RemovePickedAction(private val activity: MainActivity, private val picked: Picked) : () -> Unit {
    override fun invoke() {
        activity.picked.remove(picked)
    }
}
