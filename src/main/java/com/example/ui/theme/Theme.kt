/*
 * Wraps content in MaterialTheme with one fixed dark scheme, so every caller gets these colours
 * whatever the system's light or dark setting; roles that DarkColors leaves out keep
 * darkColorScheme's defaults.
 */
package com.example.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// The colours the app's screens already use, as one dark scheme
private val DarkColors = darkColorScheme(
    primary = Color(0xFFD0BCFF),
    secondary = Color(0xFFEFB8C8),
    primaryContainer = Color(0xFF4F378B),
    surfaceVariant = Color(0xFF2B2930),
    background = Color(0xFF121214),
    surface = Color(0xFF121214)
)

@Composable
fun MyApplicationTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = DarkColors, content = content)
}
