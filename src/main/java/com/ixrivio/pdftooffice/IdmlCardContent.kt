/*
 * Draws the InDesign part of a card: a heading row, a pill that selects the "idml" format, a
 * toggle for reading scanned pages, and a note on how content is placed. Both controls hand every
 * shared setting holder to their click handlers. Whether "idml" is in fmts decides three things:
 * whether the pill shows as selected, whether the toggle is enabled, and how faded the note is.
 */
package com.ixrivio.pdftooffice

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class IdmlCardContent(
    private val palette: Palette,
    private val fmts: MutableState<Set<String>>,
    private val activity: MainActivity,
    private val editable: MutableState<Boolean>,
    private val shapes: MutableState<Boolean>,
    private val ocr: MutableState<Boolean>,
    private val ocrIdml: MutableState<Boolean>,
    private val dpi: MutableIntState,
    private val flow: MutableState<Boolean>,
    private val art: MutableState<Boolean>,
    private val tables: MutableState<Boolean>,
    private val group: MutableState<Boolean>,
    private val origFonts: MutableState<Boolean>,
    private val styles: MutableState<Boolean>
) {
    /**
     * Reading fmts.value and ocrIdml.value here subscribes this composable to them, so the card
     * redraws whenever either holder changes.
     */
    @Composable
    operator fun invoke(
        cardScope: ColumnScope
    ) {
        // Bottom alignment lines the smaller 12sp subtitle up with the lower edge of the bold
        // heading instead of centring it.
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Bottom) {
            Text(text = "InDesign", color = palette.strong, fontWeight = FontWeight.Bold)
            Spacer(modifier = Modifier.width(8.dp))
            Text(
                text = T("with a Links folder"),
                color = palette.muted,
                fontSize = 12.sp,
            )
        }
        Pill(
            label = "InDesign (.idml)",
            selected = fmts.value.contains("idml"),
            palette = palette,
            modifier = Modifier.fillMaxWidth(),
            onClick = IdmlFormatToggle(fmts, activity, editable, shapes, ocr, ocrIdml, dpi, flow, art, tables, group, origFonts, styles))
        // Disabled while idml is off, but checked still comes from ocrIdml, so a stored true stays
        // visible.
        Toggle(
            label = T("Read scanned pages"),
            desc = T("Text in pictures of pages, Arabic and English."),
            checked = ocrIdml.value,
            palette = palette,
            enabled = fmts.value.contains("idml"),
            onChange = OcrIdmlToggle(ocrIdml, activity, fmts, editable, shapes, ocr, dpi, flow, art, tables, group, origFonts, styles))
        // With fmts = {"docx"} the alpha is 0.4 and the note fades; adding "idml" brings it back
        // to 1.
        Text(
            text = T("Text always lands in editable frames, vectors keep their Bézier handles and images go in at full resolution."),
            modifier = Modifier.alpha(alpha = if (fmts.value.contains("idml")) 1f else 0.4f),
            color = palette.muted,
            fontSize = 12.sp,
            lineHeight = 17.sp,
        )
    }
}
