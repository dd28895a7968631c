/*
 * Shows the about card's text inside a caller's column: a bold heading, a muted version line, a
 * note that work stays on the phone, and a small muted trademark notice.
 */
package com.ixrivio.pdftooffice

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * All colors come from the passed Palette, so the card follows whatever palette the caller
 * supplies.
 */
class AboutCardContent(private val palette: Palette) {
    @Composable
    fun ColumnScope.Content() {
        Text(T("About"), color = palette.strong, fontWeight = FontWeight.Bold)
        Text(
            "${T("Version %s", "3.0.8")} · Sampleware™",
            color = palette.muted, fontSize = 13.sp,
        )
        Text(T("Runs on your phone. Nothing is sent anywhere."), fontSize = 14.sp)
        // A 17.sp line height on 12.sp text spaces out the wrapped lines of this long notice.
        Text(
            T(
                "Microsoft, Word, PowerPoint and Excel are trademarks of " +
                    "Microsoft Corporation; Adobe, InDesign and Illustrator are trademarks of " +
                    "Adobe Inc. KHBROS is not affiliated with or endorsed by either."
            ),
            color = palette.muted, fontSize = 12.sp, lineHeight = 17.sp,
        )
    }
}
