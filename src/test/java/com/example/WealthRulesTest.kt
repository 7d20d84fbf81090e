package com.example

import com.example.data.model.Transaction
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Calendar

/** The rules behind the dashboard's figures. */
@RunWith(RobolectricTestRunner::class)
class WealthRulesTest {
    private val vm = newViewModel()

    @After
    fun tearDown() = closeDatabase()

    private fun tx(type: String, amount: Double, category: String = "", purpose: String = "", timestamp: Long = System.currentTimeMillis()) =
        Transaction(type = type, amount = amount, category = category, description = "", definitePurpose = purpose, timestamp = timestamp)

    @Test
    fun financialStatsClampSavingsAndCountWealthAllocations() {
        val overspent = vm.getFinancialStats(listOf(tx("INCOME", 1000.0), tx("EXPENSE", 1500.0)))
        assertEquals(0.0, overspent.savingsRate, 0.0)
        assertEquals(-500.0, overspent.netWorthProgress, 0.0)

        val noIncome = vm.getFinancialStats(listOf(tx("EXPENSE", 100.0, category = "Investment")))
        assertEquals(0.0, noIncome.savingsRate, 0.0)
        assertEquals(0.0, noIncome.pyfRatio, 0.0)
        assertFalse(noIncome.isPyfCompliant)

        // Swahili savings category and a pay-yourself-first purpose count; income never does.
        val allocated = vm.getFinancialStats(
            listOf(
                tx("INCOME", 10000.0, category = "Investment"),
                tx("EXPENSE", 600.0, category = "Akiba ya Biashara"),
                tx("EXPENSE", 400.0, category = "Rent", purpose = "Pay Yourself First reserve"),
                tx("EXPENSE", 900.0, category = "Stock")
            )
        )
        assertEquals(1000.0, allocated.totalInvestment, 0.0)
        assertEquals(10.0, allocated.pyfRatio, 1e-9)
        assertTrue(allocated.isPyfCompliant)
        assertEquals(81.0, allocated.savingsRate, 1e-9)
    }

    @Test
    fun monthlyTargetStatsCountThisMonthOnlyAndClampSavings() {
        val lastYear = Calendar.getInstance().apply { add(Calendar.YEAR, -1) }.timeInMillis
        val stats = vm.getMonthlyTargetStats(
            listOf(tx("INCOME", 3000.0), tx("EXPENSE", 3500.0), tx("INCOME", 9000.0, timestamp = lastYear))
        )
        assertEquals(3000.0, stats.monthlyIncome, 0.0)
        assertEquals(0.0, stats.monthlySavings, 0.0)
    }
}
