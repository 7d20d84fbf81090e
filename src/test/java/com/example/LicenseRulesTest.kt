/*
 * Checks the licensing rules directly on a view model, with no UI: activation by key, activation
 * by seller PIN, detection of an edited license record, PIN change and revocation. JUnit makes a
 * new instance, and so a new view model, for each test. tearDown closes the database singleton.
 */
package com.example

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.data.security.LicenseStatus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LicenseRulesTest {
    private val vm = newViewModel()

    @After
    fun tearDown() = closeDatabase()

    /**
     * The !! relies on activateWithKey calling back before it returns.
     */
    private fun activate(key: String, buyer: String, business: String): Result<Unit> {
        var result: Result<Unit>? = null
        vm.activateWithKey(key, buyer, business) { result = it }
        return result!!
    }

    @Test
    fun blankBuyerWrongKeyAndOtherDeviceKeyAreRefused() {
        assertTrue(vm.licenseStatus.value is LicenseStatus.Unlicensed)
        // This key is made for a different device id, so it must not pass on this device.
        val otherDeviceKey = vm.generateLicenseKeyForBuyer("DEVICE-42", "Amina Juma")
        // The refusal quotes this device's own id.
        val refusal = "Invalid license key for this device hardware ID (${vm.hardwareDeviceId})."

        // The buyer name is checked before the key, so the blank name is what gets reported.
        assertEquals("Customer/Buyer name cannot be empty.", activate(otherDeviceKey, " ", "Juma Traders").exceptionOrNull()?.message)
        assertEquals(refusal, activate("WML-0000-0000-0000-0000", "Amina Juma", "Juma Traders").exceptionOrNull()?.message)
        assertEquals(refusal, activate(otherDeviceKey, "Amina Juma", "Juma Traders").exceptionOrNull()?.message)
        assertTrue(vm.licenseStatus.value is LicenseStatus.Unlicensed)
    }

    @Test
    fun sellerPinActivatesAndWrongPinIsRefused() {
        var result: Result<String>? = null
        vm.sellerDirectActivate("0000", "Amina Juma", "Juma Traders") { result = it }
        // A wrong PIN leaves the app unlicensed.
        assertEquals("Incorrect Master Seller PIN.", result!!.exceptionOrNull()?.message)
        assertTrue(vm.licenseStatus.value is LicenseStatus.Unlicensed)

        // This is the same PIN that passGates uses.
        vm.sellerDirectActivate("7890", "Amina Juma", "Juma Traders") { result = it }
        assertTrue(result!!.isSuccess)
        assertEquals("Juma Traders", (vm.licenseStatus.value as LicenseStatus.Licensed).businessName)
    }

    @Test
    fun tamperedRecordIsUnlicensed() {
        vm.sellerDirectActivate("7890", "Amina Juma", "Juma Traders") {}
        assertTrue(vm.licenseStatus.value is LicenseStatus.Licensed)
        // Changing a signed field without re-signing it makes the next refresh reject the record.
        ApplicationProvider.getApplicationContext<Context>()
            .getSharedPreferences("wealthmind_license_secure_store", Context.MODE_PRIVATE)
            .edit().putString("license_buyer_name", "Someone Else").commit()
        vm.refreshLicenseStatus()
        // The whole status is compared, so both the device id and the reason must match.
        assertEquals(
            LicenseStatus.Unlicensed(vm.hardwareDeviceId, "License record signature corrupted or tampered."),
            vm.licenseStatus.value
        )
    }

    @Test
    fun sellerPinChangeAndRevoke() {
        vm.sellerDirectActivate("7890", "Amina Juma", "Juma Traders") {}
        // Two digits are fewer than the four the PIN needs.
        assertEquals("New PIN must be at least 4 digits.", vm.updateSellerPin("7890", "12").exceptionOrNull()?.message)
        assertTrue(vm.updateSellerPin("7890", "2468").isSuccess)

        // After the change, the old PIN no longer revokes and the license stays.
        assertTrue(vm.revokeDeviceLicense("7890").isFailure)
        assertTrue(vm.licenseStatus.value is LicenseStatus.Licensed)
        assertTrue(vm.revokeDeviceLicense("2468").isSuccess)
        assertTrue(vm.licenseStatus.value is LicenseStatus.Unlicensed)
    }
}
