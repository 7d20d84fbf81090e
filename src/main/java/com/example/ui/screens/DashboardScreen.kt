/*
 * Builds the dashboard tab from the transactions and journals that MainScreen passes in. The view
 * model recomputes the statistics and monthly totals from that list on every composition, and the
 * targets come from its flows. The page stacks the chief aim, the totals, the pay-yourself-first
 * check, the monthly progress bars, two daily principle cards and the weekly journal form, with
 * the saved journals below it. Amounts go through money, targets through TargetProgress and
 * principles through PrincipleCard.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.data.model.Transaction
import com.example.data.model.WeeklyJournal
import com.example.ui.theme.AccentGold
import com.example.ui.theme.CardSlate
import com.example.ui.theme.CoralWarning
import com.example.ui.theme.LightMint
import com.example.ui.theme.LuxuryGold
import com.example.ui.theme.SoftGray
import com.example.ui.viewmodel.BusinessViewModel
import com.example.ui.viewmodel.WealthPrinciple
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
fun DashboardScreen(
    viewModel: BusinessViewModel,
    transactions: List<Transaction>,
    weeklyJournals: List<WeeklyJournal>
) {
    val profile by viewModel.businessProfile.collectAsState()
    val revenueTarget by viewModel.revenueTarget.collectAsState()
    val savingsTarget by viewModel.savingsTarget.collectAsState()
    // Computed during composition from the passed list and not remembered, so every recomposition
    // recomputes both results.
    val stats = viewModel.getFinancialStats(transactions)
    val month = viewModel.getMonthlyTargetStats(transactions)
    val curr = profile.currencySymbol

    TabColumn {
        SectionTitle("Definite chief aim")
        Text(
            text = profile.definiteChiefAim,
            style = MaterialTheme.typography.bodyLarge.copy(color = AccentGold, fontFamily = FontFamily.Serif)
        )

        SectionTitle("Wealth stats")
        // money rounds to whole units with grouping, so 1234.5 shows as "1,235" in an English
        // locale.
        InfoLine("Total income: ${money(stats.totalIncome)} $curr")
        InfoLine("Total expenses: ${money(stats.totalExpenses)} $curr")
        // %.1f uses the default locale's decimal sign; a rate of 23.46 prints "23.5" in an English
        // locale.
        InfoLine("Savings rate: ${"%.1f".format(stats.savingsRate)}%")
        InfoLine("Net worth progress: ${money(stats.netWorthProgress)} $curr")
        InfoLine("Investments: ${money(stats.totalInvestment)} $curr")
        // The word and the colour both follow isPyfCompliant; the ratio and target percent are
        // shown beside it, and the comparison itself is the view model's.
        Text(
            text = "Pay yourself first: ${"%.1f".format(stats.pyfRatio)}% " +
                "(target ${profile.payYourselfFirstPercent}%) " + if (stats.isPyfCompliant) "COMPLIANT" else "VIOLATED",
            style = MaterialTheme.typography.bodyMedium.copy(
                color = if (stats.isPyfCompliant) LightMint else CoralWarning,
                fontWeight = FontWeight.Bold
            )
        )

        SectionTitle("This month")
        TargetProgress("Income", month.monthlyIncome, revenueTarget, curr)
        TargetProgress("Savings", month.monthlySavings, savingsTarget, curr)

        SectionTitle("Daily principles")
        // Two separate view-model calls with one card each; how each principle is picked for the
        // day is decided there.
        PrincipleCard(viewModel.getDailyTagrPrinciple())
        PrincipleCard(viewModel.getDailyRmibLaw())

        SectionTitle("Weekly accountability")
        var executed by rememberSaveable { mutableStateOf("") }
        var blocked by rememberSaveable { mutableStateOf("") }
        var message by rememberSaveable { mutableStateOf("") }
        FormField("Executed this week", executed) { executed = it }
        FormField("Blocked by", blocked) { blocked = it }
        // After saving, both fields clear and the confirmation appears whatever was entered; any
        // checks on the journal are in logWeeklyJournal.
        Button(
            onClick = {
                viewModel.logWeeklyJournal(executed, blocked)
                executed = ""
                blocked = ""
                message = "Journal saved."
            },
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("Save journal")
        }
        ResultText(message)
        // The pattern gives a two-digit day, the abbreviated month name in the default locale and
        // a four-digit year; Date reads the timestamp as milliseconds since the epoch.
        val sdf = SimpleDateFormat("dd MMM yyyy", Locale.getDefault())
        // Journals appear in the order the list arrives, each in its own card, composed all at
        // once rather than lazily.
        weeklyJournals.forEach { journal ->
            Card(
                colors = CardDefaults.cardColors(containerColor = CardSlate),
                modifier = Modifier.fillMaxWidth()
            ) {
                Column(modifier = Modifier.padding(12.dp)) {
                    Text(
                        text = sdf.format(Date(journal.timestamp)),
                        style = MaterialTheme.typography.labelSmall.copy(color = SoftGray)
                    )
                    Text(
                        text = "Executed: ${journal.executedThisWeek}",
                        style = MaterialTheme.typography.bodyMedium.copy(color = LightMint)
                    )
                    Text(
                        text = "Blocked by: ${journal.blockedBy}",
                        style = MaterialTheme.typography.bodyMedium.copy(color = CoralWarning)
                    )
                }
            }
        }
    }
}

// Whole units with the default locale's grouping, as the ledger rows show amounts.
internal fun money(amount: Double) = "%,.0f".format(amount)

/**
 * The bar fills with value over target, clamped to 0..1: 300 of 1200 gives 0.25, 1500 of 1200
 * gives 1, and a negative value gives 0. A target of 0 or below shows a full bar.
 */
@Composable
private fun TargetProgress(label: String, value: Double, target: Double, curr: String) {
    InfoLine("$label: ${money(value)} of ${money(target)} $curr")
    LinearProgressIndicator(
        progress = { if (target > 0) (value / target).toFloat().coerceIn(0f, 1f) else 1f },
        color = LightMint,
        modifier = Modifier.fillMaxWidth()
    )
}

/**
 * Lays out only the principle's three text fields; the same card serves both daily principles
 * above.
 */
@Composable
private fun PrincipleCard(principle: WealthPrinciple) {
    Card(
        colors = CardDefaults.cardColors(containerColor = CardSlate),
        modifier = Modifier.fillMaxWidth()
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            Text(
                text = principle.title,
                style = MaterialTheme.typography.titleMedium.copy(color = LuxuryGold, fontWeight = FontWeight.Bold)
            )
            Text(
                text = principle.description,
                style = MaterialTheme.typography.bodyMedium.copy(color = LightMint)
            )
            Text(
                text = principle.source,
                style = MaterialTheme.typography.labelSmall.copy(color = SoftGray, fontFamily = FontFamily.Serif)
            )
        }
    }
}
