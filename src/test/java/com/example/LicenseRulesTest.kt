package com.example

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.data.security.LicenseStatus
import com.example.data.security.WealthMindTier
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

    private fun activate(key: String, buyer: String, business: String): Result<Unit> {
        var result: Result<Unit>? = null
        vm.activateWithKey(key, buyer, business) { result = it }
        return result!!
    }

    @Test
    fun sellerToolKeyActivatesAndWrongInputFails() {
        assertTrue(vm.licenseStatus.value is LicenseStatus.Unlicensed)
        val key = vm.generateLicenseKeyForBuyer(vm.hardwareDeviceId, "Amina Juma")

        assertEquals("Customer/Buyer name cannot be empty.", activate(key, " ", "Juma Traders").exceptionOrNull()?.message)
        assertEquals(
            "Invalid license key for this device hardware ID (${vm.hardwareDeviceId}).",
            activate("WML-0000-0000-0000-0000", "Amina Juma", "Juma Traders").exceptionOrNull()?.message
        )
        assertTrue(vm.licenseStatus.value is LicenseStatus.Unlicensed)

        assertTrue(activate(key, "Amina Juma", "Juma Traders").isSuccess)
        val status = vm.licenseStatus.value as LicenseStatus.Licensed
        assertEquals("Amina Juma", status.buyerName)
        assertEquals("Juma Traders", status.businessName)
        assertEquals("Juma Traders", vm.businessProfile.value.businessName)
        assertEquals("Amina Juma", vm.businessProfile.value.ownerName)
    }

    @Test
    fun sellerPinActivatesAndWrongPinIsRefused() {
        var result: Result<String>? = null
        vm.sellerDirectActivate("0000", "Amina Juma", "Juma Traders") { result = it }
        assertEquals("Incorrect Master Seller PIN.", result!!.exceptionOrNull()?.message)
        assertTrue(vm.licenseStatus.value is LicenseStatus.Unlicensed)

        vm.sellerDirectActivate("7890", "Amina Juma", "Juma Traders") { result = it }
        assertTrue(result!!.isSuccess)
        assertEquals("Juma Traders", (vm.licenseStatus.value as LicenseStatus.Licensed).businessName)
    }

    @Test
    fun tieredKeyActivatesWithItsTier() {
        val key = vm.licenseManager.generateTieredLicenseKey(vm.hardwareDeviceId, tier = WealthMindTier.TEAM)
        assertTrue(activate(key, "Amina Juma", "").isSuccess)
        val status = vm.licenseStatus.value as LicenseStatus.Licensed
        assertEquals("U03", status.tierCode)
        assertEquals(3, status.maxUsers)
        assertEquals("TIER_U03", status.licenseType)
        assertEquals("Amina Juma", status.businessName)
    }

    @Test
    fun tamperedRecordIsUnlicensed() {
        assertTrue(activate(vm.generateLicenseKeyForBuyer(vm.hardwareDeviceId, "Amina Juma"), "Amina Juma", "Juma Traders").isSuccess)
        ApplicationProvider.getApplicationContext<Context>()
            .getSharedPreferences("wealthmind_license_secure_store", Context.MODE_PRIVATE)
            .edit().putString("license_buyer_name", "Someone Else").commit()
        vm.refreshLicenseStatus()
        assertEquals(
            LicenseStatus.Unlicensed(vm.hardwareDeviceId, "License record signature corrupted or tampered."),
            vm.licenseStatus.value
        )
    }

    @Test
    fun sellerPinChangeAndRevoke() {
        vm.sellerDirectActivate("7890", "Amina Juma", "Juma Traders") {}
        assertEquals("New PIN must be at least 4 digits.", vm.updateSellerPin("7890", "12").exceptionOrNull()?.message)
        assertTrue(vm.updateSellerPin("7890", "2468").isSuccess)

        assertTrue(vm.revokeDeviceLicense("7890").isFailure)
        assertTrue(vm.licenseStatus.value is LicenseStatus.Licensed)
        assertTrue(vm.revokeDeviceLicense("2468").isSuccess)
        assertTrue(vm.licenseStatus.value is LicenseStatus.Unlicensed)
    }
}
