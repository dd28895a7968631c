/*
 * Builds the fonts-and-styles card: a captioned header, a pair of pills that set the single
 * origFonts flag, and a paragraph-styles switch. Exactly one pill shows as selected, because one
 * reads origFonts and the other its negation. Each control hands its click to a separate handler
 * object built from most of the shared option states, so a change to one option can reach the
 * others.
 */
package com.ixrivio.pdftooffice

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Card content for the font and paragraph-style options.
class FontsAndFormatsContent(
    private val palette: Palette,
    private val origFonts: MutableState<Boolean>,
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
    private val styles: MutableState<Boolean>,
) {
    @Composable
    fun ColumnScope.Content() {
        // Bottom alignment lines up the bold title and the smaller caption along their lower
        // edges.
        Row(verticalAlignment = Alignment.Bottom) {
            Text(T("Fonts and styles"), fontWeight = FontWeight.Bold, color = palette.strong)
            Spacer(Modifier.width(8.dp))
            Text(T("Every format"), fontSize = 12.sp, color = palette.muted)
        }
        // Each pill gets weight(1f), so the two split the row's width equally. Both also receive
        // fmts.value.isNotEmpty(), which is false while no output format is selected.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The click handler receives every option state here, styles included, not only
            // origFonts.
            Pill(
                T("Stand-in fonts"), !origFonts.value, palette, Modifier.weight(1f),
                T("look the same anywhere"), fmts.value.isNotEmpty(),
                OrigFontsOffClick(origFonts, activity, fmts, editable, shapes, ocr, ocrIdml, dpi, flow, art, tables, group, styles),
            )
            Pill(
                T("Original fonts"), origFonts.value, palette, Modifier.weight(1f),
                T("exact once installed"), fmts.value.isNotEmpty(),
                OrigFontsOnClick(origFonts, activity, fmts, editable, shapes, ocr, ocrIdml, dpi, flow, art, tables, group, styles),
            )
        }
        // The fifth argument is true only when fmts holds "docx" or "idml"; for example, {"pptx"}
        // gives false. StylesToggleChange receives origFonts in the last slot, where the pill
        // handlers pass styles.
        Toggle(
            T("Paragraph styles"),
            T("Headings and body text get named styles: change one, all follow (Word and InDesign)."),
            styles.value, palette,
            fmts.value.contains("docx") || fmts.value.contains("idml"),
            StylesToggleChange(styles, activity, fmts, editable, shapes, ocr, ocrIdml, dpi, flow, art, tables, group, origFonts),
        )
    }
}
