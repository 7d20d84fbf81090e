/*
 * Immutable bundle of financial totals, ratios and a PYF compliance flag; currency code defaults
 * to TZS.
 */
package com.example.ui.viewmodel

data class FinancialStats(
    val totalIncome: Double,
    val totalExpenses: Double,
    val savingsRate: Double,
    val totalInvestment: Double,
    val pyfRatio: Double,
    val isPyfCompliant: Boolean,
    val netWorthProgress: Double,
    val currencyCode: String = "TZS"
)
