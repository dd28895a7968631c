package com.ixrivio.pdftooffice

// Forwards progress lines to the callback; callers set stop to request cancellation.
class Progress(private val line: (String) -> Unit) {
    /**
     * Volatile so that a stop set on another thread is seen by the worker polling cancelled().
     */
    @Volatile var stop = false
    fun onLine(s: String) { line(s) }
    fun cancelled() = stop
}
