/*
 * Drives the Ledger and Dashboard tabs through the UI after the gates. logTransaction fills the
 * ledger form, saves it and waits until its description is listed. Incomes of 1,000,000 and
 * 500,000 and expenses of 300,000 and 200,000 give the dashboard totals checked here. Deleting the
 * 200,000 investment then turns the pay-yourself-first rule from met to broken.
 */
package com.example

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Dashboard and Ledger tabs, driven as an owner does. */
@RunWith(RobolectricTestRunner::class)
class DashboardLedgerTest {
    val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(freshAppPerTest()).around(compose)

    /**
     * The type is picked first, then each field's text is replaced rather than appended to.
     */
    private fun logTransaction(type: String, amount: String, category: String?, description: String) {
        compose.clickOn(type)
        compose.typeInto("Amount", amount)
        // null picks the first stored category chip of the type instead of typing one
        if (category == null) compose.onAllNodesWithText("Sales")[0].performScrollTo().performClick()
        else compose.typeInto("Category", category)
        compose.typeInto("Description", description)
        compose.clickOn("Save transaction")
        compose.waitForText(description)
    }

    @Test
    fun loggedTransactionsAreListedAndMoveTheDashboardUntilDeleted() {
        compose.passGates()
        compose.onNodeWithText("Ledger").performClick()
        // Text that is not a number keeps saving disabled; the next typeInto replaces it.
        compose.typeInto("Amount", "a lot")
        compose.onNodeWithText("Save transaction").assertIsNotEnabled()
        logTransaction("INCOME", "1000000", "Sales", "Shop sales")
        logTransaction("INCOME", "500000", null, "Wholesale order")
        // A blank category is stored as General Expense, which the wait below finds.
        logTransaction("EXPENSE", "300000", "", "Shop rent")
        logTransaction("EXPENSE", "200000", "Investment", "Treasury bond")
        compose.waitForText("General Expense")
        assertEquals(listOf("Sales", "Sales"), compose.viewModel.transactions.value.filter { it.type == "INCOME" }.map { it.category })

        compose.onNodeWithText("Dashboard").performClick()
        compose.waitForText("Total income: 1,500,000 TZS")
        compose.onNodeWithText("Total expenses: 500,000 TZS").assertExists()
        // (1,500,000 − 500,000) / 1,500,000 = 66.7%.
        compose.onNodeWithText("Savings rate: 66.7%").assertExists()
        // Only the 200,000 investment counts: 200,000 / 1,500,000 = 13.3%, which is at least the
        // 10.0% target.
        compose.onNodeWithText("Pay yourself first: 13.3% (target 10.0%) COMPLIANT").assertExists()
        compose.onNodeWithText("Income: 1,500,000 of 2,000,000 TZS").assertExists()

        compose.onNodeWithText("Ledger").performClick()
        // newest first: the bond's row comes first
        compose.onAllNodesWithContentDescription("Delete")[0].performScrollTo().performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Treasury bond").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("Dashboard").performClick()
        // With the investment gone, 0 / 1,500,000 = 0.0%, which falls below the target.
        compose.waitForText("Pay yourself first: 0.0% (target 10.0%) VIOLATED")
    }

    @Test
    fun weeklyJournalIsSavedAndListed() {
        // The journal fields are on the screen shown right after the gates, so no tab is clicked.
        compose.passGates()
        compose.typeInto("Executed this week", "Closed two contracts")
        compose.typeInto("Blocked by", "Late supplier")
        compose.clickOn("Save journal")
        compose.waitForText("Executed: Closed two contracts")
        compose.onNodeWithText("Blocked by: Late supplier").assertExists()
        assertEquals(1, compose.viewModel.weeklyJournals.value.size)
    }
}
