/*
 * Defines the fixed set of app tabs, each pairing a display title with a Material filled icon.
 */
package com.example.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Person
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Tabs keep declaration order, so iterating the entries yields Dashboard first and AI Coach last.
 */
enum class AppTab(val title: String, val icon: ImageVector) {
    DASHBOARD("Dashboard", Icons.Filled.Home),
    ROADMAP("Roadmap", Icons.Filled.Build),
    LEDGER("Ledger", Icons.Filled.List),
    REPORTS("Reports", Icons.Filled.DateRange),
    COACH("AI Coach", Icons.Filled.Person)
}
