/*
 * Records one saved output's name, Uri, MIME type and optional local value.
 */
package com.ixrivio.pdftooffice

import android.net.Uri

data class Saved(val name: String, val uri: Uri, val mime: String, val local: String = "")
