/*
 * Chooses a Material 3 color scheme and passes it, with the shared Typography, to MaterialTheme so
 * wrapped content inherits it. The two fixed schemes are built from the palette colors.
 * Wallpaper-based dynamic schemes are used only when requested and SDK_INT is at least S.
 */
package com.example.ui.theme

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext

/**
 * Roles not set here keep the defaults of darkColorScheme.
 */
private val DarkColorScheme: ColorScheme = darkColorScheme(
    primary = ImperialGreen,
    onPrimary = Color.White,
    secondary = LightMint,
    onSecondary = Color.White,
    tertiary = LuxuryGold,
    background = ObsidianBg,
    onBackground = Color(0xFFF8FAFC),
    surface = CardSlate,
    onSurface = Color(0xFFF8FAFC),
    error = CoralWarning
)

// The light scheme uses the same dark palette
private val LightColorScheme: ColorScheme = darkColorScheme(
    primary = ImperialGreen,
    onPrimary = Color.White,
    secondary = LightMint,
    onSecondary = Color.White,
    tertiary = LuxuryGold,
    background = ObsidianBg,
    onBackground = Color(0xFFF8FAFC),
    surface = CardSlate,
    onSurface = Color(0xFFF8FAFC),
    error = CoralWarning
)

@Composable
fun MyApplicationTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    // Dynamic color is available on Android 12+
    dynamicColor: Boolean = false,
    content: @Composable () -> Unit
) {
    // Branches are checked in order, so dynamic color wins over darkTheme; with dynamicColor left
    // false, only the two fixed schemes can be chosen.
    val colorScheme = when {
        dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
            // LocalContext can only be read during composition, which this composable body
            // provides.
            val context = LocalContext.current
            if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        }
        darkTheme -> DarkColorScheme
        else -> LightColorScheme
    }

    MaterialTheme(
        colorScheme = colorScheme,
        typography = Typography,
        content = content
    )
}
