/*
 * Declares the app palette as top-level Compose colors in ARGB hex, all with full alpha, for the
 * theme's color schemes.
 */
package com.example.ui.theme

import androidx.compose.ui.graphics.Color

val ObsidianBg = Color(0xFF0B0F19)
val CardSlate = Color(0xFF161E2E)
val DarkNavyGold = Color(0xFF1E293B)
val LuxuryGold = Color(0xFFF59E0B)
val AccentGold = Color(0xFFD97706)

val ImperialGreen = Color(0xFF6366F1)
val LightMint = Color(0xFF10B981)
val MintGrowth = Color(0xFF059669)

val CoralWarning = Color(0xFFF43F5E)
val SoftGray = Color(0xFF94A3B8)
