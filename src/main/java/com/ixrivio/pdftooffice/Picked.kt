/*
 * Pairs a picked document's Uri with its display name.
 */
package com.ixrivio.pdftooffice

import android.net.Uri

data class Picked(val uri: Uri, val name: String)
