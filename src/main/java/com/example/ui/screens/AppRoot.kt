/*
 * Chooses what the whole app shows. AppRoot observes three view-model flows and walks the gates in
 * order: a missing licence hides everything else, then registration, then the lock, and MainScreen
 * appears only past all three. MainScreen collects the stored lists once and passes them down to
 * the tab screens. It keeps the selected tab and a settings flag as saveable state and lets the
 * settings page replace whichever tab is chosen. Its lock button goes back through the view model,
 * and AppRoot reacts to the changed flag.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.example.data.security.LicenseStatus
import com.example.ui.theme.LuxuryGold
import com.example.ui.theme.ObsidianBg
import com.example.ui.viewmodel.BusinessViewModel

// The gates, in order: licence, registration, unlock; then the main screen.
@Composable
fun AppRoot(viewModel: BusinessViewModel) {
    val licenseStatus by viewModel.licenseStatus.collectAsState()
    val isUserRegistered by viewModel.isUserRegistered.collectAsState()
    val isSessionUnlocked by viewModel.isSessionUnlocked.collectAsState()
    // The first true branch wins: an unlicensed device with a registered owner still sees
    // LicenseScreen, and the lock is checked only once both earlier gates pass.
    when {
        licenseStatus !is LicenseStatus.Licensed -> LicenseScreen(viewModel, licenseStatus)
        !isUserRegistered -> RegistrationScreen(viewModel)
        !isSessionUnlocked -> UnlockScreen(viewModel)
        else -> MainScreen(viewModel)
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MainScreen(viewModel: BusinessViewModel) {
    val profile by viewModel.businessProfile.collectAsState()
    // Collected while the main screen shows, so the WhileSubscribed flows hold the stored rows
    // that the coach's snapshot and the exports read.
    val transactions by viewModel.transactions.collectAsState()
    val milestones by viewModel.milestones.collectAsState()
    val weeklyJournals by viewModel.weeklyJournals.collectAsState()
    val chatHistory by viewModel.chatHistory.collectAsState()
    // rememberSaveable keeps the tab across rotation, but locking removes MainScreen from
    // composition, so after unlocking the tab starts again at DASHBOARD.
    var selectedTab by rememberSaveable { mutableStateOf(AppTab.DASHBOARD) }
    var showSettings by rememberSaveable { mutableStateOf(false) }

    Scaffold(
        containerColor = ObsidianBg,
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        text = profile.businessName,
                        style = MaterialTheme.typography.titleLarge.copy(
                            color = LuxuryGold,
                            fontWeight = FontWeight.Bold
                        )
                    )
                },
                navigationIcon = {
                    if (showSettings) {
                        // The back arrow exists only on the settings page and returns to the tab
                        // selected before, since selectedTab is left untouched.
                        IconButton(onClick = { showSettings = false }) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                        }
                    }
                },
                actions = {
                    IconButton(onClick = { showSettings = true }) {
                        Icon(Icons.Filled.Settings, contentDescription = "Settings")
                    }
                    IconButton(onClick = { viewModel.lockSession() }) {
                        // Lock goes through lockSession; once isSessionUnlocked turns false,
                        // AppRoot shows UnlockScreen in place of this screen.
                        Icon(Icons.Filled.Lock, contentDescription = "Lock")
                    }
                }
            )
        },
        bottomBar = {
            NavigationBar {
                // Tabs follow the declaration order of AppTab. None shows as selected while
                // settings is open, and tapping any tab both selects it and closes settings.
                AppTab.entries.forEach { tab ->
                    NavigationBarItem(
                        selected = !showSettings && tab == selectedTab,
                        onClick = {
                            selectedTab = tab
                            showSettings = false
                        },
                        icon = { Icon(tab.icon, contentDescription = tab.title) },
                        label = { Text(tab.title) }
                    )
                }
            }
        }
    ) { innerPadding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
        ) {
            // Settings takes precedence over the tab; Dashboard, Ledger and Reports all receive
            // the same transactions list collected above.
            if (showSettings) {
                SettingsScreen(viewModel)
            } else when (selectedTab) {
                AppTab.DASHBOARD -> DashboardScreen(viewModel, transactions, weeklyJournals)
                AppTab.ROADMAP -> RoadmapScreen(viewModel, milestones)
                AppTab.LEDGER -> LedgerScreen(viewModel, transactions)
                AppTab.REPORTS -> ReportsScreen(viewModel, transactions)
                AppTab.COACH -> CoachScreen(viewModel, chatHistory)
            }
        }
    }
}
