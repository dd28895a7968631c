/*
 * Defines two color palettes, a font family and small Compose building blocks: a rounded panel
 * card, selectable pill buttons with self-shrinking labels, file-type badges and switch rows. Each
 * building block takes a Palette and reads only its named colors (panel, accent, chip, strong,
 * muted, onAccent, line). None of them holds selection state. Pill and Toggle report clicks
 * through callbacks, so the caller keeps the state. When disabled, both drop to 40% opacity and
 * stop taking clicks.
 */
package com.ixrivio.pdftooffice

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Both palettes pass ten colors by position, so any new color must go in at the same position in
 * each.
 */
private val Dark = Palette(
    Color(0xFF0A0F1A), Color(0xFF151D2E), Color(0xFF243049), Color(0xFF222C42), Color(0xFFEEF1F6),
    Color(0xFF8A96AD), Color(0xFFFFFFFF), Color(0xFF4FD1C5), Color(0xFF06231F), Color(0xFFFF9B8A),
)

private val Light = Palette(
    Color(0xFFF6F7F9), Color(0xFFFFFFFF), Color(0xFFDFE4EE), Color(0xFFE3E8F2), Color(0xFF1B2333),
    Color(0xFF5F6B82), Color(0xFF0B1220), Color(0xFF138A80), Color(0xFFFFFFFF), Color(0xFFC0392B),
)

/**
 * Each weight maps to its own font resource, from 400 up to 700.
 */
private val Montserrat = FontFamily(
    Font(R.font.montserrat_arabic_400, FontWeight.Normal),
    Font(R.font.montserrat_arabic_500, FontWeight.Medium),
    Font(R.font.montserrat_arabic_600, FontWeight.SemiBold),
    Font(R.font.montserrat_arabic_700, FontWeight.Bold),
)

/**
 * Clipping comes before the background so the fill gets the rounded corners, and padding comes
 * last so it falls inside the colored area.
 */
@Composable
private fun Card(c: Palette, content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(c.panel).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
        content = content,
    )
}

/**
 * The modifier order matters here: the fade covers everything, and the click area is clipped to
 * the rounded shape and includes the padding. When on is true, the fill and the text switch to the
 * accent pair.
 */
@Composable
private fun Pill(text: String, on: Boolean, c: Palette, modifier: Modifier = Modifier, sub: String? = null, enabled: Boolean = true, click: () -> Unit) {
    Column(
        modifier = modifier.alpha(if (enabled) 1f else 0.4f).clip(RoundedCornerShape(20.dp)).background(if (on) c.accent else c.chip).clickable(enabled = enabled, onClick = click).padding(horizontal = 6.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The label is shrunk rather than wrapped, so every pill keeps a single line.
        FitText(text, if (on) c.onAccent else c.strong, 14.sp)
        if (sub != null) Text(sub, color = if (on) c.onAccent else c.muted, fontSize = 11.sp, maxLines = 1)
    }
}

// Shrinks the font step by step until the single line fits; drawn only once settled.
@Composable
private fun FitText(text: String, color: Color, size: TextUnit) {
    // Both states are keyed on text, so a new label starts again from the full size and hidden.
    var fontSize by remember(text) { mutableStateOf(size) }
    // The text is not drawn until ready, so the user never sees the overflowing in-between sizes.
    var ready by remember(text) { mutableStateOf(false) }
    // Each overflowing layout cuts the size by 8%: 14 becomes 12.88, then 11.85, 10.90, 10.03,
    // 9.23 and 8.49. At that point the value is no longer above 9, so the text is shown even if it
    // still overflows.
    Text(
        text = text,
        modifier = Modifier.drawWithContent { if (ready) drawContent() },
        color = color,
        fontSize = fontSize,
        fontWeight = FontWeight.SemiBold,
        softWrap = false,
        maxLines = 1,
        onTextLayout = { r ->
            if (r.didOverflowWidth && fontSize.value > 9f) fontSize = (fontSize.value * 0.92f).sp else ready = true
        },
    )
}

@Composable
private fun Badge(ext: String) {
    // Extensions are matched exactly and case-sensitively, so "PDF" falls through to the gray
    // default as "PDF".
    val (l, bg, fg) = when (ext) {
        "docx" -> Triple("Word", Color(0xFF2B579A), Color.White)
        "pptx" -> Triple("PowerPoint", Color(0xFFC43E1C), Color.White)
        "xlsx" -> Triple("Excel", Color(0xFF217346), Color.White)
        "idml" -> Triple("InDesign", Color(0xFF49021F), Color.White)
        "pdf"  -> Triple("PDF", Color(0xFFD93025), Color.White)
        "ai"   -> Triple("AI", Color(0xFFFF9A00), Color(0xFF330000))
        else   -> Triple(ext.uppercase(), Color(0xFF5F6B82), Color.White)
    }
    // Padding is applied after the background, so the colored chip surrounds the label.
    Text(l, modifier = Modifier.clip(RoundedCornerShape(6.dp)).background(bg).padding(horizontal = 6.dp, vertical = 2.dp), color = fg, fontSize = 11.sp, fontWeight = FontWeight.Bold, maxLines = 1)
}

/**
 * Tapping anywhere on the row sends set(!on), while the Switch sends its own new value, so both
 * paths reach the caller the same way.
 */
@Composable
private fun Toggle(title: String, hint: String, on: Boolean, c: Palette, enabled: Boolean = true, set: (Boolean) -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().alpha(if (enabled) 1f else 0.4f).clickable(enabled = enabled, onClick = { set(!on) }),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight makes the text column take the leftover width, which pushes the Switch to the
        // end.
        Column(modifier = Modifier.weight(1f)) {
            Text(title, fontSize = 15.sp, fontWeight = FontWeight.Medium)
            Text(hint, color = c.muted, fontSize = 12.sp, lineHeight = 17.sp)
        }
        Switch(
            checked = on,
            onCheckedChange = set,
            enabled = enabled,
            colors = SwitchDefaults.colors(
                checkedThumbColor = c.onAccent,
                checkedTrackColor = c.accent,
                uncheckedTrackColor = c.chip,
                uncheckedBorderColor = c.line,
            ),
        )
    }
}
