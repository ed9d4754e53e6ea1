/*
 * Builds one dark Material 3 color scheme from the palette constants and applies it, with the
 * shared Typography, to everything placed inside AlteVelTheme, so composables read these colors
 * through MaterialTheme.colorScheme.
 */
package com.altevel.ai.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Color roles not named here keep the defaults of darkColorScheme.
 */
private val CyberDarkColorScheme = darkColorScheme(
    primary = CyberCyan,
    onPrimary = CyberObsidian,
    primaryContainer = CyberCyanDim,
    onPrimaryContainer = TextPrimary,

    secondary = CyberPurpleAccent,
    onSecondary = Color.White,

    tertiary = CyberGreenLow,

    background = CyberObsidian,
    onBackground = TextPrimary,
    surface = CyberSurface,
    onSurface = TextPrimary,
    surfaceVariant = CyberSurfaceVariant,
    onSurfaceVariant = TextSecondary,
    outline = CyberCardBorder,

    error = CyberRedCritical,
    onError = Color.White,
)

@Composable
fun AlteVelTheme(
    content: @Composable () -> Unit
) {
    // This dark scheme is used whatever the device's light or dark setting.
    MaterialTheme(
        colorScheme = CyberDarkColorScheme,
        typography = Typography,
        content = content
    )
}
