/*
 * Builds a tinted Material color scheme from only the hue of a seed color. accentColorScheme
 * copies the base scheme and replaces just the primary and secondary families. Each replacement
 * comes from tone, using fixed saturation and value pairs chosen per theme.
 */
package com.belrotro.music.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import kotlin.ranges.coerceIn

/**
 * 以种子色的色相为基础，按浅/深色生成强调色 ColorScheme
 * （只替换 primary / secondary 系列，其余沿用 base）。
 */
fun accentColorScheme(base: ColorScheme, seed: Color, darkTheme: Boolean): ColorScheme {
    val hsv = FloatArray(3)
    android.graphics.Color.colorToHSV(seed.toArgb(), hsv)
    // The seed's saturation and value are discarded, so a gray seed (hue 0) produces red-hued
    // tones.
    val hue = hsv[0]
    return if (darkTheme) {
        // In the dark theme, accents are light (value 0.72 to 0.85), while on-colors and
        // containers are dark.
        base.copy(
            primary = tone(hue, saturation = 0.42f, value = 0.85f),
            onPrimary = tone(hue, saturation = 0.72f, value = 0.16f),
            primaryContainer = tone(hue, saturation = 0.55f, value = 0.38f),
            onPrimaryContainer = tone(hue, saturation = 0.20f, value = 0.94f),
            secondary = tone(hue, saturation = 0.28f, value = 0.72f),
            onSecondary = tone(hue, saturation = 0.60f, value = 0.14f),
            secondaryContainer = tone(hue, saturation = 0.45f, value = 0.32f),
            onSecondaryContainer = tone(hue, saturation = 0.18f, value = 0.90f),
        )
    } else {
        // The light theme inverts this, with mid-tone accents, white on-colors and near-white
        // containers.
        base.copy(
            primary = tone(hue, saturation = 0.62f, value = 0.52f),
            onPrimary = Color.White,
            primaryContainer = tone(hue, saturation = 0.22f, value = 0.95f),
            onPrimaryContainer = tone(hue, saturation = 0.62f, value = 0.24f),
            secondary = tone(hue, saturation = 0.52f, value = 0.58f),
            onSecondary = Color.White,
            secondaryContainer = tone(hue, saturation = 0.16f, value = 0.97f),
            onSecondaryContainer = tone(hue, saturation = 0.50f, value = 0.26f),
        )
    }
}

private fun tone(hue: Float, saturation: Float, value: Float): Color {
    // Saturation and value are clamped to 0..1, while hue passes through unchanged.
    val hsv = floatArrayOf(hue, saturation.coerceIn(0f, 1f), value.coerceIn(0f, 1f))
    return Color(android.graphics.Color.HSVToColor(hsv))
}
