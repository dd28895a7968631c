package com.ixrivio.pdftooffice

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.runtime.internal.composableLambda
import androidx.compose.ui.text.TextStyle

/**
 * Content lambda for the screen. It wraps ScreenBody in ProvideTextStyle so every text inside uses
 * the given font unless it overrides it.
 */
class ScreenContent(
    private val font: TextStyle,
    private val palette: Palette,
    private val activity: MainActivity,
    private val arabic: MutableState<Boolean>,
    private val about: MutableState<Boolean>,
    private val pick: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
    private val presets: MutableState<String>,
    private val editable: MutableState<Boolean>,
    private val flow: MutableState<Boolean>,
    private val art: MutableState<Boolean>,
    private val shapes: MutableState<Boolean>,
    private val group: MutableState<Boolean>,
    private val tables: MutableState<Boolean>,
    private val styles: MutableState<Boolean>,
    private val origFonts: MutableState<Boolean>,
    private val dpi: MutableIntState,
    private val ocr: MutableState<Boolean>,
    private val ocrIdml: MutableState<Boolean>,
    private val fmts: MutableState<Set<String>>,
    private val presetName: MutableState<String>,
    private val choose: ManagedActivityResultLauncher<Uri?, Uri?>,
    private val tree: MutableState<Uri?>,
) : (Composer, Int) -> Unit {

    override fun invoke(comp: Composer, k: Int) {
        // When the change flags show nothing changed and the composer allows skipping, the whole
        // group is skipped and the last output is kept. No trace event is started or ended on this
        // path.
        if ((k and 0xB) == 2 && comp.skipping) {
            comp.skipToGroupEnd()
        } else {
            // Trace start and end are each guarded by the same check, so every event opened here
            // is closed after the body.
            if (isTraceInProgress()) {
                traceEventStart(
                    -1097642138,
                    k,
                    -1,
                    "com.ixrivio.pdftooffice.MainActivity.Screen.<anonymous> (MainActivity.kt:150)",
                )
            }
            // The body is wrapped in a keyed, tracked composable lambda so Compose keeps the same
            // group across recompositions. The key must stay fixed.
            ProvideTextStyle(
                font,
                composableLambda(
                    comp,
                    -1413031019,
                    true,
                    ScreenBody(
                        palette,
                        activity,
                        arabic,
                        about,
                        pick,
                        presets,
                        editable,
                        flow,
                        art,
                        shapes,
                        group,
                        tables,
                        styles,
                        origFonts,
                        dpi,
                        ocr,
                        ocrIdml,
                        fmts,
                        presetName,
                        choose,
                        tree,
                    ),
                ),
                comp,
                48,
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
