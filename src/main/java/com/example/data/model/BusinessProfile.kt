/*
 * Holds a business's identity, location, currency and financial targets as one immutable value;
 * every field has a default, so a no-argument instance is already a complete starting profile.
 */
package com.example.data.model

/**
 * Change a single field with copy(), since all properties are read-only.
 */
data class BusinessProfile(
    val businessName: String = "My Business",
    val ownerName: String = "Business Owner",
    val country: String = "Tanzania",
    val city: String = "Dar es Salaam",
    val currencyCode: String = "TZS",
    val currencySymbol: String = "TZS",
    val definiteChiefAim: String = "To build a profitable, well-managed enterprise and achieve lasting financial freedom through disciplined execution, savings, and smart investment.",
    val pillars: List<String> = listOf("Core Operations", "Sales & Marketing", "Savings & Investments", "General"),
    val payYourselfFirstPercent: Double = 10.0,
    val monthlyRevenueTarget: Double = 2000000.0,
    val monthlySavingsTarget: Double = 1000000.0
)
