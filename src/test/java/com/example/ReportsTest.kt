/*
 * Drives the Reports tab. Each test passes the gates, inserts four transactions straight through
 * the DAO and opens the tab once it counts four records. Filter chips narrow the list by time
 * horizon, category and type. Each export button writes a file and shows its path as "<button>:
 * <path>"; exported reads that path back so the file's contents can be checked. The share button
 * starts a chooser that Robolectric records instead of showing.
 */
package com.example

import android.app.Application
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import com.example.data.local.AppDatabase
import com.example.data.model.Transaction
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The Reports tab: filtered reports and database backups, each file read back. */
@RunWith(RobolectricTestRunner::class)
class ReportsTest {
    val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(freshAppPerTest()).around(compose)

    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    /** Past the gates with two sales and two expenses stored, on the Reports tab. */
    private fun openReportsWithLedger() {
        compose.passGates()
        val vm = compose.viewModel
        // Inserting through the DAO lets one sale carry a timestamp 40 days back, which the date
        // filters then exclude.
        listOf(
            Transaction(type = "INCOME", amount = 900.0, category = "Sales", description = "Old sale", definitePurpose = "",
                timestamp = System.currentTimeMillis() - 40L * 24 * 60 * 60 * 1000),
            Transaction(type = "INCOME", amount = 1000.0, category = "Sales", description = "Shop sale", definitePurpose = ""),
            Transaction(type = "EXPENSE", amount = 300.0, category = "Rent", description = "Shop \"A\" rent", definitePurpose = ""),
            Transaction(type = "EXPENSE", amount = 200.0, category = "Investment", description = "Bond", definitePurpose = "")
        ).forEach { runBlocking { AppDatabase.getDatabase(app, vm.viewModelScope).appDao().insertTransaction(it) } }
        compose.onNodeWithText("Reports").performClick()
        compose.waitForText("Records: 4")
    }

    private fun exported(button: String): File {
        compose.clickOn(button)
        compose.waitForText("$button: ", substring = true)
        // single fails if more than one status line matches, so each button must show exactly one
        // path.
        return File(compose.onAllNodesWithText("$button: ", substring = true).fetchSemanticsNodes().single()
            .config[SemanticsProperties.Text].single().text.removePrefix("$button: "))
    }

    @Test
    fun filtersNarrowTheListByHorizonCategoryAndType() {
        openReportsWithLedger()
        // The 40-day-old sale falls outside this range, leaving 3 of the 4 records.
        compose.clickOn("Last 30 Days")
        compose.waitForText("Records: 3")
        compose.clickOn("This Month")
        // A date 40 days back is never in the current month, so only the 1,000 sale counts as
        // income.
        compose.waitForText("Income: 1,000 TZS")
        compose.onAllNodesWithText("Rent")[0].performScrollTo().performClick()
        // Only the rent expense has that category.
        compose.waitForText("Records: 1")
        compose.clickOn("INCOME")
        // The rent is an expense, so adding an income filter on top leaves nothing.
        compose.waitForText("Records: 0")
        // the category's "All" comes first, then the type's
        (0..1).forEach { compose.onAllNodesWithText("All")[it].performScrollTo().performClick() }
        compose.clickOn("All Time")
        // Income of 900 + 1,000 less expenses of 300 + 200 gives 1,400.
        compose.waitForText("Net: 1,400 TZS")
    }

    @Test
    fun filteredReportExportsAsCsvJsonAndSharedSummary() {
        openReportsWithLedger()
        compose.clickOn("EXPENSE")
        compose.waitForText("Records: 2")

        val csv = exported("CSV report").readLines()
        assertTrue(csv.contains("Type Filter,EXPENSE"))
        // The expenses 300 + 200, written with two decimals.
        assertTrue(csv.contains("Total Expense (TZS),500.00"))
        // Data rows start after the column header line.
        val rows = csv.dropWhile { !it.startsWith("ID,Date") }.drop(1)
        assertEquals(2, rows.size)
        // The bond, inserted last, is listed first.
        assertTrue(rows[0], rows[0].endsWith(",EXPENSE,\"Investment\",200.0,\"Bond\",\"\""))
        // The quotes inside the description are doubled within the quoted field.
        assertTrue(rows[1], rows[1].contains(",\"Shop \"\"A\"\" rent\","))

        val json = JSONObject(exported("JSON report").readText())
        val meta = json.getJSONObject("report_metadata")
        // The metadata records each filter and the record count in force at export time.
        assertEquals("All Time|All|EXPENSE|2", listOf("timeHorizon", "categoryFilter", "typeFilter", "totalRecords").joinToString("|") { meta.get(it).toString() })
        assertEquals(500.0, meta.getDouble("totalExpense"), 0.0)
        assertEquals("Bond", json.getJSONArray("transactions").getJSONObject(0).getString("description"))

        compose.clickOn("Share summary")
        compose.waitForText("Summary shared.")
        // Each started activity wraps the real share intent in EXTRA_INTENT; the sequence ends
        // when no started activity is left.
        val shared = generateSequence { shadowOf(app).nextStartedActivity }
            .map { it.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!! }
        val summary = shared.single { it.type == "text/plain" }.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(summary, summary.contains("Category: All | Type: EXPENSE"))
        assertTrue(summary, summary.contains("Operating Expenses: TZS 500"))
        // The type filter leaves no income in the report, so the 200 reserve reads as 0.0%.
        assertTrue(summary, summary.contains("Investment Reserve (PYF): TZS 200 (0.0%)"))
    }

    @Test
    fun databaseBackupsHoldTheStoredRows() {
        openReportsWithLedger()
        // The view model's writes are made on the UI thread, then awaited below.
        compose.runOnUiThread {
            compose.viewModel.addNewMilestone(1, "Register company", "BRELA", "General")
            compose.viewModel.logWeeklyJournal("Closed two contracts", "Late supplier")
        }
        compose.waitUntil(10_000) { compose.viewModel.milestones.value.size == 1 && compose.viewModel.weeklyJournals.value.size == 1 }

        val json = JSONObject(exported("JSON backup").readText())
        assertEquals(4, json.getJSONArray("transactions").length())
        assertEquals("Register company", json.getJSONArray("milestones").getJSONObject(0).getString("title"))
        assertEquals("Late supplier", json.getJSONArray("weekly_journals").getJSONObject(0).getString("blockedBy"))
        assertEquals("Juma Traders", json.getJSONObject("business_profile").getString("businessName"))

        val csv = exported("CSV backup").readLines()
        // Skips the section heading and its column header, then takes rows up to the blank line
        // that ends the section.
        val ledger = csv.dropWhile { it != "=== TRANSACTIONS LEDGER ===" }.drop(2).takeWhile { it.isNotEmpty() }
        assertEquals(4, ledger.size)
        // The first milestone gets id 1 and phase 1, and is not completed.
        assertTrue(csv.any { it.startsWith("1,1,\"Register company\",\"BRELA\",\"General\",false,") })
        assertTrue(csv.any { it.endsWith(",\"Closed two contracts\",\"Late supplier\"") })

        val copy = exported("SQLite backup")
        // The copy is a whole database file, so the expense rows can be summed with SQL: 300 + 200
        // = 500.
        SQLiteDatabase.openDatabase(copy.path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
            db.rawQuery("SELECT SUM(amount) FROM transactions WHERE type = ?", arrayOf("EXPENSE")).use {
                it.moveToFirst()
                assertEquals(500.0, it.getDouble(0), 0.0)
            }
        }
    }
}
