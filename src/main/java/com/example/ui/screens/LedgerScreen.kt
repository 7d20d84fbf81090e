/*
 * Provides the ledger tab: a form that logs one transaction and the list of all transactions
 * passed in from MainScreen. The type chips switch both the stored type string and the category
 * suggestions, and those chips fill the same category field that typing does. Saving hands the
 * parsed amount to logTransaction and resets the text fields. TransactionCards and ChipRow are
 * internal, so other screens in the module can reuse them.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.data.model.Transaction
import com.example.ui.theme.CardSlate
import com.example.ui.viewmodel.BusinessViewModel

@Composable
fun LedgerScreen(viewModel: BusinessViewModel, transactions: List<Transaction>) {
    val profile by viewModel.businessProfile.collectAsState()
    val incomeCategories by viewModel.incomeCategories.collectAsState()
    val expenseCategories by viewModel.expenseCategories.collectAsState()
    // The type is held as the literal "INCOME" or "EXPENSE" and passed as such to logTransaction;
    // it is not reset after a save.
    var type by rememberSaveable { mutableStateOf("INCOME") }
    var amount by rememberSaveable { mutableStateOf("") }
    var category by rememberSaveable { mutableStateOf("") }
    var description by rememberSaveable { mutableStateOf("") }
    var purpose by rememberSaveable { mutableStateOf("") }
    var message by rememberSaveable { mutableStateOf("") }

    TabColumn {
        SectionTitle("Log a transaction")
        ChipRow(listOf("INCOME", "EXPENSE"), type) { type = it }
        FormField("Amount", amount) { amount = it }
        FormField("Category", category) { category = it }
        // The stored categories of the chosen type; a blank category gets the view model's default.
        ChipRow(if (type == "INCOME") incomeCategories else expenseCategories, category) { category = it }
        FormField("Description", description) { description = it }
        FormField("Definite purpose", purpose) { purpose = it }
        // Trimmed, then parsed: " 12.5 " gives 12.5, while "" or "12,5" gives null and disables
        // the button. A sign is accepted, so "-5" parses too.
        val parsedAmount = amount.trim().toDoubleOrNull()
        // The button is enabled only while the amount parses, so a click passes the parsed value.
        Button(
            onClick = {
                viewModel.logTransaction(type, parsedAmount ?: 0.0, category, description, purpose)
                amount = ""
                category = ""
                description = ""
                purpose = ""
                message = "Transaction saved."
            },
            enabled = parsedAmount != null,
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("Save transaction")
        }
        ResultText(message)

        SectionTitle("Transactions")
        TransactionCards(transactions, profile.currencySymbol, viewModel)
    }
}

// Each transaction in its own card, as the ledger and the reports list them.
@Composable
internal fun TransactionCards(transactions: List<Transaction>, curr: String, viewModel: BusinessViewModel) {
    // One card per transaction, composed at once in list order, with the row layout left to
    // TransactionRowContent.
    transactions.forEach { tx ->
        Card(
            colors = CardDefaults.cardColors(containerColor = CardSlate),
            modifier = Modifier.fillMaxWidth()
        ) {
            TransactionRowContent(tx, curr = curr, viewModel = viewModel)
        }
    }
}

// One FilterChip per option, wrapped onto as many lines as they need, the selected one marked.
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun ChipRow(options: List<String>, selected: String, onSelect: (String) -> Unit) {
    FlowRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Selection is plain string equality, so typing a category that matches an option also
        // marks that chip, and duplicate options would both be marked.
        options.forEach { option ->
            FilterChip(
                selected = option == selected,
                onClick = { onSelect(option) },
                label = { Text(option) }
            )
        }
    }
}
