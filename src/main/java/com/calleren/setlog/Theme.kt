/*
 * Builds the app's light Material 3 theme: three colours feed lightColorScheme, and the Plex
 * Korean family replaces the font family in every style of the default Typography. SetlogTheme
 * hands both to MaterialTheme around its content. stampStyle stands apart, using the monospace
 * family directly.
 */
package com.calleren.setlog

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

val CrewBlue = Color(0xFF2F6BFF)
val CrewSurface = Color(0xFFF3F5F9)
val CrewLine = Color(0xFFD9DEE7)

val plexKr = FontFamily(
    Font(R.font.plex_kr_regular, FontWeight.Normal),
    Font(R.font.plex_kr_medium, FontWeight.Medium),
    Font(R.font.plex_kr_bold, FontWeight.Bold),
)
val plexMono = FontFamily(Font(R.font.plex_mono_medium, FontWeight.Medium))

/** The hour stamp on tiles and the capture timer: white monospace over dark media. */
val stampStyle = TextStyle(fontFamily = plexMono, fontWeight = FontWeight.Medium, fontSize = 12.sp, color = Color.White)

/**
 * Takes each of the 15 default Material styles and swaps only the font family, keeping size,
 * weight and spacing; the arguments are passed by position in the constructor's display, headline,
 * title, body, label order.
 */
private val typography = Typography().run {
    fun TextStyle.plex() = copy(fontFamily = plexKr)
    Typography(
        displayLarge.plex(), displayMedium.plex(), displaySmall.plex(),
        headlineLarge.plex(), headlineMedium.plex(), headlineSmall.plex(),
        titleLarge.plex(), titleMedium.plex(), titleSmall.plex(),
        bodyLarge.plex(), bodyMedium.plex(), bodySmall.plex(),
        labelLarge.plex(), labelMedium.plex(), labelSmall.plex(),
    )
}

@Composable
fun SetlogTheme(content: @Composable () -> Unit) {
    // Only primary, surfaceVariant and outlineVariant are overridden; every other colour keeps its
    // default light value.
    MaterialTheme(
        colorScheme = lightColorScheme(primary = CrewBlue, surfaceVariant = CrewSurface, outlineVariant = CrewLine),
        typography = typography,
        content = content,
    )
}
