package com.ixrivio.pdftooffice

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

/**
 * Main button handler: stops a running conversion, asks for input files,
 * or starts the conversion with the chosen formats and options.
 */
class ConvertAction(
    private val activity: MainActivity,
    private val pick: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
    private val fmts: MutableState<Set<String>>,
    private val tree: MutableState<Uri?>,
    private val editable: MutableState<Boolean>,
    private val shapes: MutableState<Boolean>,
    private val art: MutableState<Boolean>,
    private val flow: MutableState<Boolean>,
    private val tables: MutableState<Boolean>,
    private val group: MutableState<Boolean>,
    private val origFonts: MutableState<Boolean>,
    private val styles: MutableState<Boolean>,
    private val ocr: MutableState<Boolean>,
    private val ocrIdml: MutableState<Boolean>,
    private val dpi: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        // While a conversion runs, the button acts as Stop: it raises the stop flag and
        // returns, so a second conversion never starts. If progress is null, only the status
        // text changes.
        if (activity.busy) {
            activity.progress?.stop = true
            activity.status = T("Stopping…")
            return
        }
        // With no input files, the tap opens the picker for PDF, Illustrator and PostScript files.
        // Converting needs another tap after picking.
        if (activity.picked.isEmpty()) {
            PickFilesAction(pick)()
            return
        }
        // An empty format set is rejected before any permission or output check.
        if (fmts.value.isEmpty()) {
            activity.status = T("Choose at least one format.")
            return
        }

        // With no output folder chosen, before API 29 the app needs WRITE_EXTERNAL_STORAGE. It
        // asks with request code 1 and returns, so the user taps again after granting.
        if (tree.value == null && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                activity.requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 1)
                return
            }
        }
        // Shapes are sent only when art is also on.
        val options = JSONObject()
            .put("editable", editable.value)
            .put("shapes", shapes.value && art.value)
            .put("flow", flow.value)
            .put("art", art.value)
            .put("tables", tables.value)
            .put("group", group.value)
            .put("origFonts", origFonts.value)
            .put("styles", styles.value)
            // OCR applies to non-IDML formats via ocr, and to IDML via ocrIdml
            .put(
                "ocr",
                if (fmts.value.any { it != "idml" } && ocr.value) {
                    true
                } else {
                    fmts.value.contains("idml") && ocrIdml.value
                },
            )
            .put("dpi", dpi.intValue)
        activity.run(fmts.value, options, tree.value)
    }
}
