/*
 * Draws the Office part of the conversion settings card: a title row, three format pills, a layout
 * choice, a set of option toggles and a quality row. Every control reads its value from the state
 * holders passed into the constructor and writes none of them itself; each click or change goes to
 * an action object built with the activity and the other state holders. Most controls are enabled
 * only when an Office format is chosen, and some also depend on earlier options. Because the
 * states are read during composition, changing any of them redraws the card.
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
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Holds no state of its own: each field is a state holder shared with the caller and handed on to
 * the action objects created below.
 */
class CardContent(private val palette: Palette, private val formatsState: MutableState<Set<String>>, private val activity: MainActivity, private val editableState: MutableState<Boolean>, private val shapesState: MutableState<Boolean>, private val ocrState: MutableState<Boolean>, private val ocrIdmlState: MutableState<Boolean>, private val dpiState: MutableIntState, private val flowState: MutableState<Boolean>, private val artState: MutableState<Boolean>, private val tablesState: MutableState<Boolean>, private val groupState: MutableState<Boolean>, private val origFontsState: MutableState<Boolean>, private val stylesState: MutableState<Boolean>) {
    /**
     * Rebuilds the action objects on every recomposition, so each one captures the same state
     * holders that this call reads.
     */
    @Composable
    operator fun invoke(scope: ColumnScope) {
        Row(verticalAlignment = Alignment.Bottom) {
            Text("Microsoft Office", color = palette.strong, fontWeight = FontWeight.Bold)
            Spacer(Modifier.width(8.dp))
            Text(T("Word, PowerPoint and Excel"), color = palette.muted, fontSize = 12.sp)
        }
        // Layout and conversion options only apply when an Office format is chosen
        val officeOn = formatsState.value.any { it != "idml" }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // A pill shows as selected when the set holds its extension, and weight(1f) gives each
            // of the three pills an equal share of the row.
            for ((ext, name) in listOf("docx" to "Word", "pptx" to "PowerPoint", "xlsx" to "Excel")) Pill(
                T(name),
                formatsState.value.contains(ext),
                palette,
                Modifier.weight(1f),
                onClick = FormatToggleAction(ext, formatsState, activity, editableState, shapesState, ocrState, ocrIdmlState, dpiState, flowState, artState, tablesState, groupState, origFontsState, stylesState)
            )
        }
        // Dims the heading to 0.4 alpha whenever officeOn is false, so it looks like the disabled
        // controls under it.
        Text(
            T("Layout"),
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
            modifier = Modifier.alpha(if (officeOn) 1f else 0.4f)
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Exact and Flowing both reflect the single flowState boolean, so exactly one of them
            // is ever shown as selected.
            Pill(
                T("Exact"),
                !flowState.value,
                palette,
                Modifier.weight(1f),
                T("every line in place"),
                officeOn,
                FlowOffAction(flowState, activity, formatsState, editableState, shapesState, ocrState, ocrIdmlState, dpiState, artState, tablesState, groupState, origFontsState, stylesState)
            )
            Pill(
                T("Flowing"),
                flowState.value,
                palette,
                Modifier.weight(1f),
                T("rewraps as you edit"),
                officeOn,
                FlowOnAction(flowState, activity, formatsState, editableState, shapesState, ocrState, ocrIdmlState, dpiState, artState, tablesState, groupState, origFontsState, stylesState)
            )
        }
        // Arguments come in the same positional order as the Pill calls: label, hint, current
        // value, palette.
        Toggle(
            T("Editable text"),
            T("Real text boxes. Off: flat page pictures."),
            editableState.value,
            palette,
            enabled = officeOn,
            onChange = EditableChangedAction(editableState, activity, formatsState, shapesState, ocrState, ocrIdmlState, dpiState, flowState, artState, tablesState, groupState, origFontsState, stylesState)
        )
        // Enabled only when an Office format is on and editableState is true, so turning editable
        // text off greys this toggle without changing its stored value.
        Toggle(
            T("Pictures and drawings"),
            T("The page's artwork behind the text. Off: text only."),
            artState.value,
            palette,
            enabled = officeOn && editableState.value,
            onChange = ArtToggle(artState, activity, formatsState, editableState, shapesState, ocrState, ocrIdmlState, dpiState, flowState, tablesState, groupState, origFontsState, stylesState)
        )
        // Checks the stored artState value, not whether the art toggle is enabled. With officeOn
        // true, art true and editable false, this toggle is still enabled.
        Toggle(
            T("Editable shapes"),
            T("Drawings as real shapes you can select and recolour. Word keeps busy pages as one picture."),
            shapesState.value,
            palette,
            enabled = officeOn && artState.value,
            onChange = ShapesToggle(shapesState, activity, formatsState, editableState, ocrState, ocrIdmlState, dpiState, flowState, artState, tablesState, groupState, origFontsState, stylesState)
        )
        // No separate officeOn check is needed, because a set holding "pptx" always makes officeOn
        // true. The other three conditions repeat the chain editable, then art, then shapes.
        Toggle(
            T("Group drawings"),
            T("Each panel, card and logo moves as one in PowerPoint. Off: every shape on its own."),
            groupState.value,
            palette,
            enabled = formatsState.value.contains("pptx") && editableState.value && artState.value && shapesState.value,
            onChange = GroupToggle(groupState, activity, formatsState, editableState, shapesState, ocrState, ocrIdmlState, dpiState, flowState, artState, tablesState, origFontsState, stylesState)
        )
        // This is the only toggle that any format enables. With the set {"idml"}, it stays active
        // while the Office toggles are greyed out.
        Toggle(
            T("Real tables"),
            T("Tables become real Word, PowerPoint, Excel and InDesign tables. Off: drawn as on the page, every cell's text editable."),
            tablesState.value,
            palette,
            enabled = formatsState.value.isNotEmpty(),
            onChange = TablesToggle(tablesState, activity, formatsState, editableState, shapesState, ocrState, ocrIdmlState, dpiState, flowState, artState, groupState, origFontsState, stylesState)
        )
        // ocrIdmlState is passed on to the action but is never read for display on this card.
        Toggle(
            T("Read scanned pages"),
            T("Text in pictures of pages, Arabic and English."),
            ocrState.value,
            palette,
            enabled = officeOn,
            onChange = OcrToggle(ocrState, activity, formatsState, editableState, shapesState, ocrIdmlState, dpiState, flowState, artState, tablesState, groupState, origFontsState, stylesState)
        )
        Text(
            T("Quality"),
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
            modifier = Modifier.alpha(if (officeOn) 1f else 0.4f)
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // A pill is selected only when dpiState equals its value exactly. Any value other than
            // 150, 200 or 300 leaves none of the three selected. The sub label is built from the
            // number, for example "200 dpi", and does not go through T.
            for ((px, name) in listOf(150 to "Fast", 200 to "Standard", 300 to "Sharp")) Pill(
                T(name),
                dpiState.intValue == px,
                palette,
                Modifier.weight(1f),
                sub = "$px dpi",
                enabled = officeOn,
                onClick = DpiChangedAction(px, dpiState, activity, formatsState, editableState, shapesState, ocrState, ocrIdmlState, flowState, artState, tablesState, groupState, origFontsState, stylesState)
            )
        }
    }
}
