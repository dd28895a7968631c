/*
 * Renders the convert button's label, choosing its text and colour from the activity's busy flag.
 */
package com.ixrivio.pdftooffice

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

// The convert button's text, busy-aware.
@Composable
fun RowScope.ButtonLabel(activity: MainActivity, palette: Palette) {
    // While busy the label reads Stop in palette.strong; otherwise it reads Convert in
    // palette.onAccent.
    Text(
        if (activity.busy) T("Stop") else T("Convert"),
        color = if (activity.busy) palette.strong else palette.onAccent,
        fontSize = 17.sp, fontWeight = FontWeight.Bold, fontFamily = Montserrat
    )
}
