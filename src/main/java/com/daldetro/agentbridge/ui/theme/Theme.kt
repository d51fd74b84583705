/*
 * Builds one fixed light and one fixed dark Material 3 color scheme and wraps content in whichever
 * the dark flag selects. The flag defaults to the system dark-mode setting, so callers pass it
 * only to force a mode.
 */
package com.daldetro.agentbridge.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Ink is the text color in light mode and the background color in dark mode.
 */
private val Ink = Color(0xFF12110F)
private val Paper = Color(0xFFFAF9F7)
/**
 * The light scheme's primary uses Guard, and the dark scheme's primary uses the brighter
 * GuardLight.
 */
private val Guard = Color(0xFF1F6F4A)
private val GuardLight = Color(0xFF6ED2A0)
private val Warn = Color(0xFFB3261E)
private val WarnSoft = Color(0xFFFFDAD5)

/**
 * Roles not set here keep the Material 3 light defaults.
 */
private val LightScheme =
    lightColorScheme(
        primary = Guard,
        onPrimary = Color.White,
        primaryContainer = Color(0xFFD3F2E1),
        onPrimaryContainer = Color(0xFF07301E),
        secondary = Color(0xFF4A5A52),
        background = Paper,
        onBackground = Ink,
        surface = Color.White,
        onSurface = Ink,
        surfaceVariant = Color(0xFFEDEBE6),
        onSurfaceVariant = Color(0xFF4A4741),
        error = Warn,
        onError = Color.White,
        errorContainer = WarnSoft,
        onErrorContainer = Color(0xFF410E0B),
        outline = Color(0xFFCFCBC3),
    )

/**
 * Roles not set here keep the Material 3 dark defaults.
 */
private val DarkScheme =
    darkColorScheme(
        primary = GuardLight,
        onPrimary = Color(0xFF003821),
        primaryContainer = Color(0xFF105134),
        onPrimaryContainer = Color(0xFFB9EFD2),
        secondary = Color(0xFFB4CCBF),
        background = Ink,
        onBackground = Color(0xFFEDEBE6),
        surface = Color(0xFF1D1B18),
        onSurface = Color(0xFFEDEBE6),
        surfaceVariant = Color(0xFF2A2823),
        onSurfaceVariant = Color(0xFFCCC7BE),
        error = Color(0xFFFFB4AB),
        onError = Color(0xFF690005),
        errorContainer = Color(0xFF6D2018),
        onErrorContainer = Color(0xFFFFDAD5),
        outline = Color(0xFF5B584F),
    )

@Composable
fun AgentBridgeTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    // Recomposition switches schemes when the system dark setting changes.
    MaterialTheme(
        colorScheme = if (darkTheme) DarkScheme else LightScheme,
        content = content,
    )
}
