// Stand-in for Google Sign-In, which can't run here (no Google Play services or account picker).
// It signs in the account for the name and email the owner typed and makes an id token from them.
package com.example.stubs

import java.util.Base64

data class GoogleAccount(val name: String, val email: String, val idToken: String)

object GoogleSignInStandIn {
    fun signIn(name: String, email: String): GoogleAccount {
        val cleanName = name.trim()
        val cleanEmail = email.trim()
        val payload = "$cleanName|$cleanEmail|${System.currentTimeMillis()}"
        val idToken = "standin." + Base64.getUrlEncoder().withoutPadding()
            .encodeToString(payload.toByteArray(Charsets.UTF_8))
        return GoogleAccount(cleanName, cleanEmail, idToken)
    }
}
