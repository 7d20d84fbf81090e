/*
 * Holds the registration and unlock gates and the layout they share. RegistrationScreen registers
 * an owner from one pair of name and email fields in one of two ways. One passes an account from
 * GoogleSignInStandIn to signInWithGoogle. The other runs an animated fingerprint scan and calls
 * enrollBiometric only when the scan reports completion. UnlockScreen shows which identities are
 * on record and asks the view model to unlock, and both screens lay out their content through
 * GateColumn.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.stubs.GoogleSignInStandIn
import com.example.ui.theme.LightMint
import com.example.ui.theme.LuxuryGold
import com.example.ui.theme.ObsidianBg
import com.example.ui.theme.SoftGray
import com.example.ui.viewmodel.BusinessViewModel
import kotlinx.coroutines.launch

// Registration: a Google account or an enrolled fingerprint, either of which unlocks the session.
@Composable
fun RegistrationScreen(viewModel: BusinessViewModel) {
    // Name and email survive rotation, but the scan state below uses plain remember, and rotation
    // also cancels the scan coroutine, so a scan in progress is lost.
    var name by rememberSaveable { mutableStateOf("") }
    var email by rememberSaveable { mutableStateOf("") }
    val isPressingFinger = remember { mutableStateOf(false) }
    val enrollProgress = remember { mutableStateOf(0f) }
    val scanComplete = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    GateColumn("Register the owner") {
        FormField("Name", name) { name = it }
        FormField("Email", email) { email = it }
        // Both fields go through GoogleSignInStandIn.signIn first; only the returned account's
        // name, email and idToken reach the view model.
        Button(
            onClick = {
                val account = GoogleSignInStandIn.signIn(name, email)
                viewModel.signInWithGoogle(account.name, account.email, account.idToken)
            },
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("Sign in with Google")
        }
        // Each tap resets progress and the completion flag before the scan starts, so a new scan
        // never begins from the last one's values. The button stays disabled while
        // isPressingFinger is true, which blocks a second concurrent scan.
        OutlinedButton(
            onClick = {
                enrollProgress.value = 0f
                scanComplete.value = false
                isPressingFinger.value = true
                scope.launch {
                    // Runs in the screen's coroutine scope, which is cancelled when this screen
                    // leaves composition; enrollBiometric then never runs for an unfinished scan.
                    animateEnrollment(enrollProgress, scanComplete, isPressingFinger)
                    if (scanComplete.value) viewModel.enrollBiometric(name, email)
                }
            },
            enabled = !isPressingFinger.value,
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("Enroll fingerprint")
        }
        // The bar stays after completion so the full bar and "Scan complete" remain visible;
        // coerceAtMost caps a progress above 1, say 1.2, at 1.
        if (isPressingFinger.value || scanComplete.value) {
            LinearProgressIndicator(
                progress = { enrollProgress.value.coerceAtMost(1f) },
                color = LightMint,
                modifier = Modifier.fillMaxWidth()
            )
            Text(
                text = if (scanComplete.value) "Scan complete" else "Scanning fingerprint…",
                style = MaterialTheme.typography.bodySmall.copy(color = SoftGray)
            )
        }
    }
}

// The lock screen of a registered owner.
@Composable
fun UnlockScreen(viewModel: BusinessViewModel) {
    val googleAccountName by viewModel.googleAccountName.collectAsState()
    val biometricOwnerName by viewModel.biometricOwnerName.collectAsState()

    GateColumn("Session locked") {
        // Each identity line appears only when its name is non-blank, so an owner registered both
        // ways sees two lines and one with neither sees none.
        if (googleAccountName.isNotBlank()) {
            Text(
                text = "Google account: $googleAccountName",
                style = MaterialTheme.typography.bodyLarge.copy(color = SoftGray)
            )
        }
        if (biometricOwnerName.isNotBlank()) {
            Text(
                text = "Fingerprint owner: $biometricOwnerName",
                style = MaterialTheme.typography.bodyLarge.copy(color = SoftGray)
            )
        }
        // The button passes no input; whether the session opens is left to unlockSession.
        Button(
            onClick = { viewModel.unlockSession() },
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("Unlock")
        }
    }
}

// The scrolling page of a gate screen, under its title.
@Composable
internal fun GateColumn(title: String, content: @Composable ColumnScope.() -> Unit) {
    // The background comes before verticalScroll so it fills the whole screen, and padding comes
    // after it, so the 24dp margin scrolls with the content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(ObsidianBg)
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text(
            text = title,
            style = MaterialTheme.typography.headlineSmall.copy(
                color = LuxuryGold,
                fontWeight = FontWeight.Bold
            )
        )
        // Content runs in this Column's scope, so the 12dp spacing also separates the title from
        // the first child and each child from the next.
        content()
    }
}
