/*
 * Creates a weekly journal entry stamped with the current time and saves it through the
 * repository.
 */
package com.example.ui.viewmodel

import com.example.data.model.WeeklyJournal
import com.example.data.repository.BusinessRepository

suspend fun logWeeklyJournal(repository: BusinessRepository, executedThisWeek: String, blockedBy: String) {
            // Both text fields are stored unchanged, even when empty.
            val wj = WeeklyJournal(
                timestamp = System.currentTimeMillis(),
                executedThisWeek = executedThisWeek,
                blockedBy = blockedBy
            )
            repository.insertWeeklyJournal(wj)
    }
