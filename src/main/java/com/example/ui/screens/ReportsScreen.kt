package com.example.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.example.data.model.Transaction
import com.example.ui.viewmodel.BusinessViewModel
import com.example.ui.viewmodel.exportDatabaseBackup
import java.util.Calendar
import kotlinx.coroutines.launch

private const val DAY_MILLIS = 24L * 60 * 60 * 1000

@Composable
fun ReportsScreen(viewModel: BusinessViewModel, transactions: List<Transaction>) {
    val context = LocalContext.current
    val profile by viewModel.businessProfile.collectAsState()
    val scope = rememberCoroutineScope()
    var timeHorizon by rememberSaveable { mutableStateOf("All Time") }
    var categoryFilter by rememberSaveable { mutableStateOf("All") }
    var typeFilter by rememberSaveable { mutableStateOf("All") }
    var message by rememberSaveable { mutableStateOf("") }
    // The exports call back on a background thread; the result is set on the UI's own scope.
    fun showOutcome(label: String): (String?) -> Unit = { path ->
        scope.launch { message = if (path.isNullOrBlank()) "$label failed." else "$label: $path" }
    }

    val now = Calendar.getInstance()
    val filtered = transactions.filter { tx ->
        val txCal = Calendar.getInstance().apply { timeInMillis = tx.timestamp }
        val inHorizon = when (timeHorizon) {
            "This Month" -> txCal.get(Calendar.YEAR) == now.get(Calendar.YEAR) &&
                txCal.get(Calendar.MONTH) == now.get(Calendar.MONTH)
            "Last 30 Days" -> tx.timestamp >= now.timeInMillis - 30 * DAY_MILLIS
            else -> true
        }
        inHorizon && (categoryFilter == "All" || tx.category == categoryFilter) &&
            (typeFilter == "All" || tx.type == typeFilter)
    }
    val income = filtered.filter { it.type == "INCOME" }.sumOf { it.amount }
    val expense = filtered.filter { it.type == "EXPENSE" }.sumOf { it.amount }
    val curr = profile.currencySymbol

    TabColumn {
        SectionTitle("Filtered report")
        ChipRow(listOf("All Time", "This Month", "Last 30 Days"), timeHorizon) { timeHorizon = it }
        ChipRow(listOf("All") + transactions.map { it.category }.distinct(), categoryFilter) { categoryFilter = it }
        ChipRow(listOf("All", "INCOME", "EXPENSE"), typeFilter) { typeFilter = it }
        InfoLine("Records: ${filtered.size}")
        InfoLine("Income: ${money(income)} $curr")
        InfoLine("Expense: ${money(expense)} $curr")
        InfoLine("Net: ${money(income - expense)} $curr")
        WideButton("CSV report") {
            viewModel.exportFilteredReportAsCsv(
                context, filtered, timeHorizon, categoryFilter, typeFilter, showOutcome("CSV report")
            )
        }
        WideButton("JSON report") {
            viewModel.exportFilteredReportAsJson(
                context, filtered, timeHorizon, categoryFilter, typeFilter, showOutcome("JSON report")
            )
        }
        WideButton("Share summary") {
            viewModel.shareExecutiveSummaryText(context, filtered, timeHorizon, categoryFilter, typeFilter)
            message = "Summary shared."
        }

        SectionTitle("Database backups")
        WideButton("JSON backup") { viewModel.exportDatabaseBackup(context, showOutcome("JSON backup")) }
        WideButton("CSV backup") { viewModel.exportDatabaseAsCsv(context, showOutcome("CSV backup")) }
        WideButton("SQLite backup") { exportDatabaseBackup(context, viewModel, showOutcome("SQLite backup")) }
        ResultText(message)

        SectionTitle("Filtered transactions")
        TransactionCards(filtered, curr, viewModel)
    }
}

@Composable
private fun WideButton(label: String, onClick: () -> Unit) {
    Button(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
        Text(label)
    }
}
