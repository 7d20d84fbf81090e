package com.example

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.example.data.model.BusinessProfile
import com.example.ui.screens.AppTab
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start, the licence and sign-in gates, the main screen and Settings, driven as an owner does. */
@RunWith(RobolectricTestRunner::class)
class AppGatesTest {
    val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(freshAppPerTest()).around(compose)

    @Test
    fun startsOnLicenseScreenAndShowsActivationFailures() {
        compose.onNodeWithText("Device ID: ${compose.viewModel.hardwareDeviceId}").assertExists()
        compose.clickOn("Activate")
        compose.waitForText("Customer/Buyer name cannot be empty.")
        compose.typeInto("Buyer name", "Amina Juma")
        compose.typeInto("License key", "WM-NOT-A-KEY")
        compose.clickOn("Activate")
        compose.waitForText("Invalid license key for this device hardware ID", substring = true)
    }

    @Test
    fun sellerActivationRefusesWrongPinThenActivates() {
        compose.typeInto("Buyer name", "Amina Juma")
        compose.typeInto("Seller PIN", "0000")
        compose.clickOn("Seller activate")
        compose.waitForText("Incorrect Master Seller PIN.")
        compose.typeInto("Seller PIN", "7890")
        compose.clickOn("Seller activate")
        compose.waitForText("Register the owner")
    }

    @Test
    fun googleRegistrationReachesMainScreenWithItsTabs() {
        compose.passGates(google = true)
        compose.onNodeWithText("Juma Traders").assertExists()
        AppTab.entries.forEach { compose.onNodeWithText(it.title).assertExists() }
        assertEquals("amina@example.com", compose.viewModel.googleAccountEmail.value)
        assertTrue(compose.viewModel.googleIdToken.value.isNotBlank())
    }

    @Test
    fun fingerprintEnrollmentReachesMainScreen() {
        compose.passGates(google = false)
        assertEquals("Amina Juma", compose.viewModel.biometricOwnerName.value)
    }

    @Test
    fun lockThenUnlock() {
        compose.passGates()
        compose.onNodeWithContentDescription("Lock").performClick()
        compose.waitForText("Google account: Amina Juma")
        compose.clickOn("Unlock")
        compose.waitForText("Juma Traders")
    }

    @Test
    fun settingsSaveProfileAndEditPillarsAndCategories() {
        compose.passGates()
        compose.onNodeWithContentDescription("Settings").performClick()
        compose.typeInto("Business name", "Kariakoo Foods")
        compose.typeInto("Monthly revenue target", "lots")
        compose.clickOn("Save profile")
        compose.waitForText("Pay yourself first % and the targets must be numbers.")
        compose.typeInto("Monthly revenue target", "3500000")
        compose.clickOn("Save profile")
        compose.waitForText("Profile saved.")
        assertEquals("Kariakoo Foods", compose.viewModel.businessProfile.value.businessName)
        assertEquals(3_500_000.0, compose.viewModel.revenueTarget.value, 0.0)

        compose.typeInto("New pillar", "Logistics")
        compose.clickOn("Add pillar")
        compose.onNodeWithContentDescription("Remove Logistics").performClick()
        compose.waitForIdle()
        assertEquals(BusinessProfile().pillars, compose.viewModel.businessProfile.value.pillars)

        compose.typeInto("New income category", "Consulting")
        compose.clickOn("Add income category")
        compose.waitForText("Consulting")
        compose.typeInto("New income category", "consulting")
        compose.clickOn("Add income category")
        compose.waitForText("\"consulting\" was not added: blank or already listed.")
    }

    @Test
    fun sellerToolsGenerateKeyChangePinAndRevoke() {
        compose.passGates()
        compose.onNodeWithContentDescription("Settings").performClick()
        compose.typeInto("Seller PIN", "1111")
        compose.clickOn("Open seller tools")
        compose.waitForText("Incorrect seller PIN.")
        compose.typeInto("Seller PIN", "7890")
        compose.clickOn("Open seller tools")
        compose.typeInto("Device ID", "DEVICE-42")
        compose.typeInto("Buyer name", "Baraka")
        compose.clickOn("Generate key")
        compose.waitForText("License key: " + compose.viewModel.generateLicenseKeyForBuyer("DEVICE-42", "Baraka"))
        compose.typeInto("New seller PIN", "4321")
        compose.clickOn("Change PIN")
        compose.waitForText("Seller PIN changed.")
        assertTrue(compose.viewModel.verifySellerPin("4321"))
        compose.clickOn("Revoke this device")
        compose.waitForText("Activate WealthMind")
    }

    @Test
    fun accountActionsReturnToRegistration() {
        compose.passGates()
        compose.runOnUiThread { compose.viewModel.enrollBiometric("Amina Juma", "amina@example.com") }
        compose.onNodeWithContentDescription("Settings").performClick()
        // Signed out of Google with the fingerprint still enrolled, the session stays open.
        compose.clickOn("Sign out of Google")
        compose.clickOn("Disable fingerprint")
        compose.waitForText("Register the owner")

        compose.typeInto("Name", "Amina Juma")
        compose.clickOn("Sign in with Google")
        compose.onNodeWithContentDescription("Settings").performClick()
        compose.clickOn("Reset identity")
        compose.waitForText("Register the owner")
        assertEquals("My Business", compose.viewModel.businessProfile.value.businessName)
    }
}
