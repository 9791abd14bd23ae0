/*
 * Groups named Color constants given as 32-bit ARGB literals, so callers share one palette by
 * referring to these names.
 */
package com.belrotro.music.ui.components

import androidx.compose.ui.graphics.Color

object LiquidGlassColors {
    val FresnelWhite = Color(0xF2FFFFFF)
    val TintWhite = Color(0x14FFFFFF)
    val TintBlue = Color(0x1A8FAFFF)
    val InnerGlow = Color(0x26FFFFFF)
    val Ink = Color(0xFF0B1020)
    val Deep = Color(0xFF0E1830)
    val Night = Color(0xFF0A0F1E)
}
