/*
 * Fixed catalogue of license tiers, each pairing a stored code with a seat limit and display text.
 * fromCode turns a persisted code back into a tier; for example, the default tierCode "U01" in
 * LicenseStatus.Licensed resolves to SOLO.
 */
package com.example.data.security

/**
 * License tiers of WealthMind, each defining the maximum number of users.
 */
enum class WealthMindTier(
    val code: String,
    val maxUsers: Int,
    val title: String,
    val shortLabel: String,
    val description: String,
    val recommendedPriceTzs: String
) {
    /**
     * Codes must stay unique, because fromCode returns the first match in declaration order.
     */
    SOLO(
        code = "U01",
        maxUsers = 1,
        title = "Solo Executive (1 User)",
        shortLabel = "Solo (1 User)",
        description = "For solo founders, executive entrepreneurs, and single-portfolio leaders.",
        recommendedPriceTzs = "TSh 50,000"
    ),
    TEAM(
        code = "U03",
        maxUsers = 3,
        title = "Executive Team (3 Users)",
        shortLabel = "Team (3 Users)",
        description = "Executive founder + 2 leadership team members/partners.",
        recommendedPriceTzs = "TSh 100,000"
    ),
    GROWTH(
        code = "U05",
        maxUsers = 5,
        title = "Enterprise Growth (5 Users)",
        shortLabel = "Growth (5 Users)",
        description = "Core management & executive directors (5 seats).",
        recommendedPriceTzs = "TSh 180,000"
    ),
    PRO(
        code = "U10",
        maxUsers = 10,
        title = "Conglomerate Pro (10 Users)",
        shortLabel = "Pro (10 Users)",
        description = "Large executive boards and group management teams (up to 10 users).",
        recommendedPriceTzs = "TSh 300,000"
    ),
    /**
     * Int.MAX_VALUE stands for no seat cap, so a check like userCount <= maxUsers holds for any
     * Int count.
     */
    UNLIMITED(
        code = "UNL",
        maxUsers = Int.MAX_VALUE,
        title = "Dynasty Unlimited (Unlimited)",
        shortLabel = "Unlimited",
        description = "Unlimited executive users across the entire enterprise empire.",
        recommendedPriceTzs = "TSh 500,000"
    );

    companion object {
        /**
         * Finds the tier matching the given code, ignoring case; falls back to SOLO when none matches.
         */
        fun fromCode(code: String): WealthMindTier {
            // Case-insensitive linear scan: "u03" gives TEAM, while an unknown code like "U04"
            // silently becomes SOLO, the lowest seat limit.
            return values().find { it.code.equals(code, ignoreCase = true) } ?: SOLO
        }
    }
}
