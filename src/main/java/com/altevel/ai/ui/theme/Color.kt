package com.altevel.ai.ui.theme

import androidx.compose.ui.graphics.Color

// Color palette — deep space cyber defense aesthetic
val CyberObsidian = Color(0xFF0D111A)          // Deep space background
/**
 * Each value is ARGB hex with alpha FF, so fully opaque; surfaces grow lighter from background to
 * variant to border.
 */
val CyberSurface = Color(0xFF161F30)
val CyberSurfaceVariant = Color(0xFF202C45)    // Elevated surface
val CyberCardBorder = Color(0xFF384A6E)        // Card borders

// Accent — electric cyan
val CyberCyan = Color(0xFF00F0FF)              // Primary accent
val CyberCyanDim = Color(0xFF0099AA)           // Dimmed cyan
/**
 * Threat levels run from red for critical down to green for low.
 */
val CyberRedCritical = Color(0xFFFF1744)       // Critical threat
val CyberOrangeHigh = Color(0xFFFF9100)        // High threat
val CyberAmberMedium = Color(0xFFFFC400)       // Medium threat
val CyberGreenLow = Color(0xFF00FF66)          // Low threat / secure
val CyberPurpleAccent = Color(0xFFD8B4FE)
val CyberPinkGlow = Color(0xFFFF3399)

// Text
val TextPrimary = Color(0xFFFFFFFF)
/**
 * Secondary and muted text step down in contrast against the dark surfaces.
 */
val TextSecondary = Color(0xFFCBD5E1)
val TextMuted = Color(0xFF94A3B8)
