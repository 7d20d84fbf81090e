/*
 * Shows the licence gate until the status becomes Licensed. The status from AppRoot decides the
 * warning at the top, and the device ID is shown for reference. The shared buyer and business
 * names feed both paths: a licence key through activateWithKey, or a seller PIN through
 * sellerDirectActivate. Each path reports back through a callback whose result sets the single
 * message line.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import com.example.data.security.LicenseStatus
import com.example.ui.theme.CoralWarning
import com.example.ui.theme.SoftGray
import com.example.ui.viewmodel.BusinessViewModel

// The licence gate: activation with a key for this device, or the seller's direct activation.
@Composable
fun LicenseScreen(viewModel: BusinessViewModel, status: LicenseStatus) {
    var buyerName by rememberSaveable { mutableStateOf("") }
    var businessName by rememberSaveable { mutableStateOf("") }
    var licenseKey by rememberSaveable { mutableStateOf("") }
    var sellerPin by rememberSaveable { mutableStateOf("") }
    var message by rememberSaveable { mutableStateOf("") }

    GateColumn("Activate WealthMind") {
        // A DeviceMismatch names both device IDs, and an Unlicensed status without a reason shows
        // nothing. Licensed adds nothing, since AppRoot does not show this screen then.
        when (status) {
            is LicenseStatus.DeviceMismatch -> Text(
                text = "The license of ${status.buyerName} was activated on device " +
                    "${status.originalDeviceId}; this device is ${status.currentDeviceId}.",
                style = MaterialTheme.typography.bodyMedium.copy(color = CoralWarning)
            )
            is LicenseStatus.Unlicensed -> status.reason?.let {
                Text(text = it, style = MaterialTheme.typography.bodyMedium.copy(color = CoralWarning))
            }
            is LicenseStatus.Licensed -> Unit
        }
        // Monospace sets each character of the ID apart.
        Text(
            text = "Device ID: ${viewModel.hardwareDeviceId}",
            style = MaterialTheme.typography.bodyMedium.copy(
                color = SoftGray,
                fontFamily = FontFamily.Monospace
            )
        )
        // These two fields are never cleared and go to both activation calls, so switching paths
        // keeps what was typed.
        FormField("Buyer name", buyerName) { buyerName = it }
        FormField("Business name", businessName) { businessName = it }
        FormField("License key", licenseKey) { licenseKey = it }
        // A failure shows its exception message; success, or a failure whose message is null, sets
        // an empty message and so hides the line.
        Button(
            onClick = {
                viewModel.activateWithKey(licenseKey, buyerName, businessName) { result ->
                    message = result.exceptionOrNull()?.message.orEmpty()
                }
            },
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("Activate")
        }

        SectionTitle("Seller activation")
        // Both activation paths share one message, so the path that reported last decides what the
        // line shows.
        FormField("Seller PIN", sellerPin, password = true) { sellerPin = it }
        Button(
            onClick = {
                viewModel.sellerDirectActivate(sellerPin, buyerName, businessName) { result ->
                    message = result.exceptionOrNull()?.message.orEmpty()
                }
            },
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("Seller activate")
        }
        if (message.isNotEmpty()) {
            Text(text = message, style = MaterialTheme.typography.bodyMedium.copy(color = CoralWarning))
        }
    }
}
