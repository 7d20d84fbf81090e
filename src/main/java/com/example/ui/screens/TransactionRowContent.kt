/*
 * Renders one ledger transaction as a single horizontal row. The left side shows a coloured dot,
 * the description, the category, the formatted time and an optional purpose line. The right side
 * shows a signed amount in the given currency and a delete button. An exact, case-sensitive
 * comparison of tx.type with "INCOME" sets the dot colour, the amount's sign and colour, and
 * whether the purpose line appears. The row keeps no state of its own, and the delete button
 * passes this transaction to the view model. As a ColumnScope extension, it can only be called
 * inside a Column.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.model.Transaction
import com.example.ui.theme.AccentGold
import com.example.ui.theme.CoralWarning
import com.example.ui.theme.LightMint
import com.example.ui.theme.LuxuryGold
import com.example.ui.theme.SoftGray
import com.example.ui.viewmodel.BusinessViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// Card content for a single ledger transaction.
@Composable
internal fun ColumnScope.TransactionRowContent(
    tx: Transaction,
    curr: String,
    viewModel: BusinessViewModel,
) {
    // The left group's weight(1f) takes all width the amount and button leave free, so a long
    // description is shortened rather than pushing the amount off the row.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Left side
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // An 8dp circle marker that is mint for INCOME and coral for any other type string,
            // including unexpected or differently cased values.
            Box(
                modifier = Modifier
                    .size(8.dp)
                    .clip(CircleShape)
                    .background(
                        if (tx.type == "INCOME") LightMint else CoralWarning
                    )
            )
            Spacer(modifier = Modifier.width(12.dp))
            Column(
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.Top
            ) {
                // One line with ellipsis keeps every row the same height, whatever the
                // description's length.
                Text(
                    text = tx.description,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.titleMedium.copy(
                        color = LuxuryGold,
                        fontWeight = FontWeight.Bold
                    )
                )
                Row(
                    modifier = Modifier.padding(top = 2.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Category, bullet and time share one line under the description, with 6dp on
                    // each side of the bullet.
                    Text(
                        text = tx.category,
                        style = MaterialTheme.typography.bodySmall.copy(
                            color = LuxuryGold,
                            fontWeight = FontWeight.Bold
                        )
                    )
                    Spacer(modifier = Modifier.width(6.dp))
                    Text(
                        text = "•",
                        color = SoftGray,
                        fontSize = 8.sp
                    )
                    Spacer(modifier = Modifier.width(6.dp))
                    // The default locale controls the month abbreviation, so the pattern gives,
                    // for example, "05 Mar 14:30" in English. A new formatter is created each time
                    // this runs.
                    val sdf = SimpleDateFormat(
                        "dd MMM HH:mm",
                        Locale.getDefault()
                    )
                    // Date reads tx.timestamp as epoch milliseconds, and the time is shown in the
                    // device's default time zone.
                    val timeStr = sdf.format(Date(tx.timestamp))
                    Text(
                        text = timeStr,
                        style = MaterialTheme.typography.bodySmall.copy(
                            color = SoftGray
                        )
                    )
                }
                // The purpose line appears only for income with a purpose that is not blank, so
                // empty or whitespace-only purposes add no extra height.
                if (tx.type == "INCOME" && tx.definitePurpose.isNotBlank()) {
                    Spacer(modifier = Modifier.height(4.dp))
                    Text(
                        text = "Aim: ${tx.definitePurpose}",
                        style = MaterialTheme.typography.labelSmall.copy(
                            color = AccentGold,
                            fontFamily = FontFamily.Serif
                        )
                    )
                }
            }
        }
        // Right side
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The sign comes from the type, not from the amount's own sign.
            val sign = if (tx.type == "INCOME") "+" else "-"
            // Rounds to whole units with locale grouping, so 1234567.6 becomes "1,234,568", shown
            // as "+1,234,568 USD" for income when curr is "USD".
            val amountStr = "%,.0f".format(tx.amount)
            // A monospace font keeps the digits the same width, so amounts in different rows line
            // up.
            Text(
                text = "$sign$amountStr $curr",
                style = MaterialTheme.typography.bodyLarge.copy(
                    color = if (tx.type == "INCOME") LightMint else CoralWarning,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace
                )
            )
            Spacer(modifier = Modifier.width(8.dp))
            // A tap passes this exact transaction to removeTransaction at once, with no
            // confirmation step in this row.
            IconButton(onClick = { viewModel.removeTransaction(tx) }) {
                Icon(
                    imageVector = Icons.Default.Delete,
                    contentDescription = "Delete"
                )
            }
        }
    }
}
