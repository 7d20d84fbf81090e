/*
 * Room entity for one weekly journal row, recording executed work, blockers and its creation time.
 */
package com.example.data.model

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "weekly_journals")
data class WeeklyJournal(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val timestamp: Long = System.currentTimeMillis(),
    val executedThisWeek: String,
    val blockedBy: String
)
