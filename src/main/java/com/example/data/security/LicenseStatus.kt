package com.example.data.security

/**
 * Sealed class representing the current license status of the application.
 */
sealed class LicenseStatus {
    /**
     * The application has been activated with a license.
     */
    data class Licensed(
        val buyerName: String,
        val businessName: String,
        val licenseKey: String,
        val deviceId: String,
        val licenseType: String,
        val activationTimestamp: Long,
        val maxUsers: Int = 1,
        val tierCode: String = "U01"
    ) : LicenseStatus()

    /**
     * The application has not been activated on this device.
     */
    data class Unlicensed(
        val deviceId: String,
        val reason: String? = null
    ) : LicenseStatus()

    /**
     * The license was activated on a different device than the current one.
     */
    data class DeviceMismatch(
        val originalDeviceId: String,
        val currentDeviceId: String,
        val buyerName: String
    ) : LicenseStatus()
}
