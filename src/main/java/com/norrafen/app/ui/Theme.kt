/*
 * Defines the app's colour palette and wraps Compose content in a light Material 3 theme built
 * from it, with its own typography. The colours are public top-level values, so other composables
 * can use them directly outside MaterialTheme. Each hex literal is ARGB with a leading FF, so
 * every colour is fully opaque.
 */
package com.norrafen.app.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

val Ink = Color(0xFF233D32)
val Forest = Color(0xFF285B46)
val Canvas = Color(0xFFF7F8F2)
val Lime = Color(0xFFDCEF9F)
val Muted = Color(0xFF747D73)
val Line = Color(0xFFE3E7DC)
val Lavender = Color(0xFFEAE5F7)
val Peach = Color(0xFFF7E6D5)

@Composable
fun NorrafenTheme(content: @Composable () -> Unit) {
    // Primary and secondary are both Forest, and Lime appears only as the secondary container.
    // Surface is the same Canvas as background, while surfaceContainer is white, so container
    // surfaces stand out against the page.
    val scheme = lightColorScheme(
        primary = Forest,
        onPrimary = Color.White,
        secondary = Forest,
        secondaryContainer = Lime,
        onSecondaryContainer = Ink,
        background = Canvas,
        onBackground = Ink,
        surface = Canvas,
        onSurface = Ink,
        error = Color(0xFFAC453A),
        outline = Muted,
        outlineVariant = Line,
        surfaceContainer = Color.White,
    )

    // Only seven text styles are replaced here, and every other slot keeps the Material 3
    // defaults. displaySmall is the only style that sets an explicit font family. Its negative
    // letter spacing tightens the 38sp headings, and headlineMedium gets the same treatment.
    // labelLarge sets no line height, so it uses the default.
    MaterialTheme(
        colorScheme = scheme,
        typography = Typography(
            displaySmall = TextStyle(
                fontSize = 38.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = FontFamily.SansSerif,
                letterSpacing = (-1.3).sp,
                lineHeight = 43.sp,
            ),
            headlineMedium = TextStyle(
                fontSize = 28.sp,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = (-0.7).sp,
                lineHeight = 34.sp,
            ),
            titleLarge = TextStyle(
                fontSize = 21.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 27.sp,
            ),
            titleMedium = TextStyle(
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 23.sp,
            ),
            bodyLarge = TextStyle(
                fontSize = 16.sp,
                lineHeight = 24.sp,
            ),
            bodyMedium = TextStyle(
                fontSize = 14.sp,
                lineHeight = 21.sp,
            ),
            labelLarge = TextStyle(
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
            ),
        ),
        content = content,
    )
}
