package com.example.data.security

import android.content.Context
import android.os.Build
import android.provider.Settings
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Commercial license manager.
 * Binds generated activation keys to the buyer's hardware Device ID
 * and keeps a signed local activation record.
 */
class LicenseManager(private val context: Context) {

    private val prefs = context.getSharedPreferences("wealthmind_license_secure_store", Context.MODE_PRIVATE)

    companion object {
        private const val KEY_IS_ACTIVATED = "license_is_activated"
        private const val KEY_BUYER_NAME = "license_buyer_name"
        private const val KEY_BUSINESS_NAME = "license_business_name"
        private const val KEY_DEVICE_ID = "license_device_id"
        private const val KEY_LICENSE_KEY = "license_key"
        private const val KEY_LICENSE_TYPE = "license_type"
        private const val KEY_SIGNATURE = "license_signature"
        private const val KEY_ACTIVATION_TIME = "license_activation_time"

        // Seller Master PIN settings
        private const val KEY_SELLER_PIN = "master_seller_pin"
        private const val DEFAULT_SELLER_PIN = "7890" // Default seller administration access code

        // HMAC key used for license keys and record signatures
        private const val MASTER_SIGNING_SALT = "REPLACE_WITH_SIGNING_SALT"
    }

    /**
     * Hashed hardware fingerprint of this device.
     */
    val currentDeviceId: String by lazy {
        computeHardwareDeviceId()
    }

    private fun computeHardwareDeviceId(): String {
        return try {
            val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
            val rawHardwareString = "$androidId:${Build.MANUFACTURER}:${Build.MODEL}:${Build.BOARD}:${Build.HARDWARE}"
            
            // Create 16-character SHA-256 Hash tag
            val md = MessageDigest.getInstance("SHA-256")
            val hash = md.digest(rawHardwareString.toByteArray(StandardCharsets.UTF_8))
            val chunkBuilder = StringBuilder()
            
            // Take first 8 bytes and encode them into uppercase Hexadecimals
            hash.take(8).forEach { byte ->
                chunkBuilder.append(String.format("%02X", byte))
            }
            
            // Format as: WM-XXXX-XXXX-XXXX-XXXX
            val hex = chunkBuilder.toString()
            "WM-${hex.substring(0, 4)}-${hex.substring(4, 8)}-${hex.substring(8, 12)}-${hex.substring(12, 16)}"
        } catch (e: Exception) {
            // Persisted random fallback ID when the hardware ID cannot be computed
            val fallback = prefs.getString("hardware_device_fallback_uuid", null)
            if (fallback != null) {
                fallback
            } else {
                val randUuid = UUID.randomUUID().toString().replace("-", "").take(16).uppercase(Locale.ROOT)
                val formatted = "WM-${randUuid.chunked(4).joinToString("-")}"
                prefs.edit().putString("hardware_device_fallback_uuid", formatted).apply()
                formatted
            }
        }
    }

    /**
     * Generates a license key bound to a specific device ID and buyer name.
     * Uses HMAC (Hash-based Message Authentication Code) to sign the payload.
     */
    fun generateLicenseKey(targetDeviceId: String, buyerName: String, licenseType: String = "PERPETUAL_COMMERCIAL"): String {
        val cleanDevice = targetDeviceId.trim().replace("-", "").uppercase(Locale.ROOT)
        val cleanBuyer = buyerName.trim().uppercase(Locale.ROOT)
        
        val payload = "$cleanDevice:$cleanBuyer:$licenseType"
        
        val mac = Mac.getInstance("HmacSHA256")
        val secretKey = SecretKeySpec(MASTER_SIGNING_SALT.toByteArray(StandardCharsets.UTF_8), "HmacSHA256")
        mac.init(secretKey)
        
        val hmacBytes = mac.doFinal(payload.toByteArray(StandardCharsets.UTF_8))
        val hex = hmacBytes.take(8).joinToString("") { String.format("%02X", it) }
        
        return "WML-${hex.substring(0, 4)}-${hex.substring(4, 8)}-${hex.substring(8, 12)}-${hex.substring(12, 16)}"
    }

    /**
     * Generates a tiered license key (WML-[TIER_CODE]-XXXX-XXXX-XXXX) bound to the device ID.
     */
    fun generateTieredLicenseKey(
        targetDeviceId: String,
        buyerName: String = "",
        tier: WealthMindTier = WealthMindTier.SOLO
    ): String {
        val cleanDevice = targetDeviceId.trim().replace("-", "").uppercase(Locale.ROOT)
        // The buyer name is not part of the payload; keys are bound only to the device ID and tier.
        val payload = "$cleanDevice:${tier.code}:$MASTER_SIGNING_SALT"
        return signTieredPayload(tier, payload)
    }

    /**
     * Backward compatible key generator for tiered keys
     * whose signature payload included the customer's name.
     */
    private fun generateLegacyBuyerBoundTieredKey(
        targetDeviceId: String,
        buyerName: String,
        tier: WealthMindTier
    ): String {
        val cleanDevice = targetDeviceId.trim().replace("-", "").uppercase(Locale.ROOT)
        val cleanBuyer = buyerName.trim().uppercase(Locale.ROOT)
        val payload = "$cleanDevice:$cleanBuyer:${tier.code}:$MASTER_SIGNING_SALT"
        return signTieredPayload(tier, payload)
    }

    private fun signTieredPayload(tier: WealthMindTier, payload: String): String {
        val mac = Mac.getInstance("HmacSHA256")
        val secretKey = SecretKeySpec(MASTER_SIGNING_SALT.toByteArray(StandardCharsets.UTF_8), "HmacSHA256")
        mac.init(secretKey)

        val hmacBytes = mac.doFinal(payload.toByteArray(StandardCharsets.UTF_8))
        val hex = hmacBytes.take(6).joinToString("") { String.format("%02X", it) }
        return "WML-${tier.code}-${hex.substring(0, 4)}-${hex.substring(4, 8)}-${hex.substring(8, 12)}"
    }

    /**
     * Verifies if an inputted key corresponds to the device and customer name.
     * Supports the tiered format (WML-[TIER_CODE]-...).
     * Returns a pair of (Validation success Boolean, Tier if valid).
     */
    fun verifyKeyWithTier(key: String, buyerName: String): Pair<Boolean, WealthMindTier?> {
        val cleanKey = key.trim().replace(" ", "").uppercase(Locale.ROOT)
        val parts = cleanKey.split("-")
        
        // Handle tiered key structure (e.g. WML-U01-1234-ABCD-EF12)
        if (parts.size == 5 && parts[0] == "WML" && parts[1].startsWith("U")) {
            val parsedTier = WealthMindTier.fromCode(parts[1])
            
            val expectedTieredKey = generateTieredLicenseKey(currentDeviceId, buyerName, parsedTier)
            val expectedLegacyTieredKey = generateLegacyBuyerBoundTieredKey(currentDeviceId, buyerName, parsedTier)
            
            if (cleanKey == expectedTieredKey || (buyerName.isNotBlank() && cleanKey == expectedLegacyTieredKey)) {
                return Pair(true, parsedTier)
            }
        }
        
        // Legacy fallback support for single-user perpetual device keys (WML-XXXX-XXXX-XXXX-XXXX)
        if (parts.size == 5 && parts[0] == "WML" && parts[1].length == 4) {
            val legacyKey = generateLicenseKey(currentDeviceId, buyerName, "PERPETUAL_COMMERCIAL")
            if (cleanKey == legacyKey) {
                return Pair(true, WealthMindTier.SOLO)
            }
        }
        
        return Pair(false, null)
    }

    /**
     * Verifies if an inputted key corresponds to this specific device ID and customer name. (Legacy Compatibility)
     */
    fun validateKeyForCurrentDevice(key: String, buyerName: String, licenseType: String = "PERPETUAL_COMMERCIAL"): Boolean {
        val result = verifyKeyWithTier(key, buyerName)
        if (result.first) return true

        // Standard fallback pattern verification
        val expectedKey = generateLicenseKey(currentDeviceId, buyerName, licenseType)
        return key.trim().replace(" ", "").uppercase(Locale.ROOT) == expectedKey.replace(" ", "").uppercase(Locale.ROOT)
    }

    /**
     * Checks current software activation status locally.
     */
    fun checkLicenseStatus(): LicenseStatus {
        val isActivated = prefs.getBoolean(KEY_IS_ACTIVATED, false)
        if (!isActivated) {
            return LicenseStatus.Unlicensed(currentDeviceId)
        }

        val storedSignature = prefs.getString(KEY_SIGNATURE, "") ?: ""
        val registeredDeviceId = prefs.getString(KEY_DEVICE_ID, "") ?: ""
        val buyerName = prefs.getString(KEY_BUYER_NAME, "") ?: ""
        val businessName = prefs.getString(KEY_BUSINESS_NAME, "") ?: "Commercial Licensee"
        val key = prefs.getString(KEY_LICENSE_KEY, "") ?: ""
        val licenseType = prefs.getString(KEY_LICENSE_TYPE, "PERPETUAL_COMMERCIAL") ?: "PERPETUAL_COMMERCIAL"
        val tierCode = prefs.getString("license_tier_code", "U01") ?: "U01"
        val maxUsers = prefs.getInt("license_max_users", 1)
        val activationTime = prefs.getLong(KEY_ACTIVATION_TIME, 0L)

        // Check Device ID Mismatch (record registered on a different device)
        if (registeredDeviceId.isNotBlank() && registeredDeviceId != currentDeviceId) {
            return LicenseStatus.DeviceMismatch(registeredDeviceId, currentDeviceId, buyerName)
        }

        // Check record signature (tampering check)
        val expectedSignature = computeRecordSignature(registeredDeviceId, buyerName, key)
        if (storedSignature != expectedSignature) {
            return LicenseStatus.Unlicensed(currentDeviceId, "License record signature corrupted or tampered.")
        }

        return LicenseStatus.Licensed(
            buyerName = buyerName,
            businessName = businessName,
            licenseKey = key,
            deviceId = registeredDeviceId,
            licenseType = licenseType,
            activationTimestamp = activationTime,
            maxUsers = maxUsers,
            tierCode = tierCode
        )
    }

    /**
     * Activates the license on this device.
     */
    fun activateDevice(key: String, buyerName: String, businessName: String, licenseType: String = "PERPETUAL_COMMERCIAL"): Result<Unit> {
        val cleanBuyer = buyerName.trim()
        val cleanBusiness = businessName.trim().ifBlank { cleanBuyer }
        val cleanKey = key.trim().uppercase(Locale.ROOT)

        if (cleanBuyer.isBlank()) {
            return Result.failure(IllegalArgumentException("Customer/Buyer name cannot be empty."))
        }

        val (isTierValid, detectedTier) = verifyKeyWithTier(cleanKey, cleanBuyer)
        val activeTier = detectedTier ?: WealthMindTier.SOLO
        val resolvedLicenseType = if (isTierValid && detectedTier != null) "TIER_${detectedTier.code}" else licenseType

        // 1. Verify Key belongs to this Device (either tiered or legacy key)
        if (!isTierValid) {
            if (!validateKeyForCurrentDevice(cleanKey, cleanBuyer, licenseType)) {
                return Result.failure(IllegalArgumentException("Invalid license key for this device hardware ID ($currentDeviceId)."))
            }
        }

        // 2. Bind and store verified credentials
        val hash = computeRecordSignature(currentDeviceId, cleanBuyer, cleanKey)
        prefs.edit().apply {
            putBoolean(KEY_IS_ACTIVATED, true)
            putString(KEY_BUYER_NAME, cleanBuyer)
            putString(KEY_BUSINESS_NAME, cleanBusiness)
            putString(KEY_DEVICE_ID, currentDeviceId)
            putString(KEY_LICENSE_KEY, cleanKey)
            putString(KEY_LICENSE_TYPE, resolvedLicenseType)
            putString("license_tier_code", activeTier.code)
            putInt("license_max_users", activeTier.maxUsers)
            putString(KEY_SIGNATURE, hash)
            putLong(KEY_ACTIVATION_TIME, System.currentTimeMillis())
            apply()
        }

        return Result.success(Unit)
    }

    /**
     * Seller Direct Flow:
     * With the Seller Admin PIN, generates a key for this device and activates it directly.
     */
    fun sellerDirectActivate(sellerPin: String, buyerName: String, businessName: String): Result<String> {
        if (!verifySellerPin(sellerPin)) {
            return Result.failure(IllegalArgumentException("Incorrect Master Seller PIN."))
        }

        val cleanBuyer = buyerName.trim().ifBlank { "Registered Commercial Client" }
        val cleanBusiness = businessName.trim().ifBlank { cleanBuyer }

        // Generate key for this device's hardware ID
        val generatedKey = generateLicenseKey(currentDeviceId, cleanBuyer, "PERPETUAL_COMMERCIAL")

        // Activate device locally with seller-approved credentials
        val activateRes = activateDevice(generatedKey, cleanBuyer, cleanBusiness, "PERPETUAL_COMMERCIAL")
        return if (activateRes.isSuccess) {
            Result.success(generatedKey)
        } else {
            Result.failure(activateRes.exceptionOrNull() ?: Exception("Activation failed."))
        }
    }

    /**
     * Verifies local seller administration PIN.
     */
    fun verifySellerPin(enteredPin: String): Boolean {
        val storedPin = prefs.getString(KEY_SELLER_PIN, DEFAULT_SELLER_PIN) ?: DEFAULT_SELLER_PIN
        return enteredPin.trim() == storedPin
    }

    /**
     * Updates the Master Seller PIN.
     */
    fun updateSellerPin(oldPin: String, newPin: String): Result<Unit> {
        if (!verifySellerPin(oldPin)) {
            return Result.failure(IllegalArgumentException("Current seller PIN is incorrect."))
        }
        if (newPin.trim().length < 4) {
            return Result.failure(IllegalArgumentException("New PIN must be at least 4 digits."))
        }
        prefs.edit().putString(KEY_SELLER_PIN, newPin.trim()).apply()
        return Result.success(Unit)
    }

    /**
     * Deactivates the license on this device. Must provide Seller PIN.
     */
    fun revokeLicense(sellerPin: String): Result<Unit> {
        if (!verifySellerPin(sellerPin)) {
            return Result.failure(IllegalArgumentException("Seller PIN required to revoke license."))
        }
        prefs.edit().apply {
            putBoolean(KEY_IS_ACTIVATED, false)
            remove(KEY_BUYER_NAME)
            remove(KEY_BUSINESS_NAME)
            remove(KEY_DEVICE_ID)
            remove(KEY_LICENSE_KEY)
            remove(KEY_SIGNATURE)
            remove(KEY_ACTIVATION_TIME)
            apply()
        }
        return Result.success(Unit)
    }

    // Generate an integrity signature for the local prefs record
    private fun computeRecordSignature(deviceId: String, buyerName: String, key: String): String {
        val payload = "$deviceId:$buyerName:$key:ACTIVE_SHIELD"
        val mac = Mac.getInstance("HmacSHA256")
        val secretKey = SecretKeySpec(MASTER_SIGNING_SALT.toByteArray(StandardCharsets.UTF_8), "HmacSHA256")
        mac.init(secretKey)
        val hashBytes = mac.doFinal(payload.toByteArray(StandardCharsets.UTF_8))
        return hashBytes.joinToString("") { String.format("%02X", it) }
    }
}
