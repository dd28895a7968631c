/*
 * Opens the file picker limited to PDF, Illustrator and PostScript MIME types; the chosen URIs go
 * to whatever callback the launcher was registered with.
 */
package com.ixrivio.pdftooffice

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

class PickFilesAction(private val pick: ManagedActivityResultLauncher<Array<String>, List<Uri>>) : () -> Unit {
    override fun invoke() {
        pick.launch(arrayOf("application/pdf", "application/illustrator", "application/postscript"))
    }
}
