package com.ixrivio.pdftooffice

import androidx.compose.ui.graphics.Color

/**
 * Each field is one colour role of a theme.
 */
data class Palette(
    val bg: Color, val panel: Color, val line: Color, val chip: Color, val text: Color,
    val muted: Color, val strong: Color, val accent: Color, val onAccent: Color, val warn: Color,
)
