package com.callalor.connect

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private const val PRIVACY_URL = "https://callalor.net/connectfiretv/confidentialite/"

/**
 * Colors are ARGB, so the leading FF makes each fully opaque.
 */
private val Ink = Color(0xFF05070B)
private val Surface = Color(0xFF0B1018)
private val SurfaceRaised = Color(0xFF101722)
private val Line = Color(0xFF202C3A)
private val Cyan = Color(0xFF67E8F9)
private val Blue = Color(0xFF60A5FA)
private val Green = Color(0xFF34D399)
private val Amber = Color(0xFFFBBF24)
private val Red = Color(0xFFFB7185)
private val TextPrimary = Color(0xFFF8FAFC)
private val TextSecondary = Color(0xFF94A3B8)
private val TextMuted = Color(0xFF7C8CA5)

/**
 * Always applies a dark scheme, whatever the system light or dark setting.
 */
@Composable
private fun EricEvasionConnectTheme(content: @Composable () -> Unit) {
    // Roles not set here keep their darkColorScheme defaults rather than this palette.
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = Cyan,
            onPrimary = Ink,
            secondary = Blue,
            background = Ink,
            onBackground = TextPrimary,
            surface = Surface,
            onSurface = TextPrimary,
            error = Red,
        ),
        content = content,
    )
}
