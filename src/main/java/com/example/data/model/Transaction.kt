/*
 * A Room row in the transactions table recording one money movement with its type, amount and
 * category.
 */
package com.example.data.model

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * id 0 lets Room assign the key; timestamp defaults to creation time in epoch milliseconds.
 */
@Entity(tableName = "transactions")
data class Transaction(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val type: String,
    val amount: Double,
    val category: String,
    val description: String,
    val definitePurpose: String = "",
    val timestamp: Long = System.currentTimeMillis()
)
