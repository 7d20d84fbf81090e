/*
 * Stores one chat message per row in the Room table chat_history.
 */
package com.example.data.model

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * id 0 lets Room generate the key; timestamp is creation time in epoch milliseconds.
 */
@Entity(tableName = "chat_history")
data class ChatHistory(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val role: String,
    val message: String,
    val timestamp: Long = System.currentTimeMillis()
)
