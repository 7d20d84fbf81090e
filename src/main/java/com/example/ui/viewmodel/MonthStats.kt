/*
 * Immutable pair of monthly income and savings amounts, compared by value.
 */
package com.example.ui.viewmodel

data class MonthStats(
    val monthlyIncome: Double,
    val monthlySavings: Double
)
