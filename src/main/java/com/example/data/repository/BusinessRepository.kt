/*
 * Thin data-access layer that forwards each read and write to the injected AppDao without adding
 * logic of its own. The four list Flows are fetched from the DAO once, when the repository is
 * constructed, so all collectors share the same Flow objects. Each write is a suspend function
 * that must be called from a coroutine, and it just awaits the matching DAO call.
 */
package com.example.data.repository

import com.example.data.local.AppDao
import com.example.data.model.ChatHistory
import com.example.data.model.Milestone
import com.example.data.model.Transaction
import com.example.data.model.WeeklyJournal
import kotlinx.coroutines.flow.Flow

class BusinessRepository(private val appDao: AppDao) {

    // Data Flows
    val allTransactions: Flow<List<Transaction>> = appDao.getAllTransactions()
    val allMilestones: Flow<List<Milestone>> = appDao.getAllMilestones()
    val allWeeklyJournals: Flow<List<WeeklyJournal>> = appDao.getAllWeeklyJournals()
    val allChatHistory: Flow<List<ChatHistory>> = appDao.getAllChatHistory()

    // Insert Transaction
    suspend fun insertTransaction(transaction: Transaction) {
        appDao.insertTransaction(transaction)
    }

    // Delete Transaction
    suspend fun deleteTransaction(transaction: Transaction) {
        appDao.deleteTransaction(transaction)
    }

    // Update Milestone
    suspend fun updateMilestone(milestone: Milestone) {
        appDao.updateMilestone(milestone)
    }

    // Insert Milestone
    suspend fun insertMilestone(milestone: Milestone) {
        appDao.insertMilestone(milestone)
    }

    // Batch Insert Milestones
    suspend fun insertMilestones(milestones: List<Milestone>) {
        // Passes the whole list to the DAO in one call, instead of calling insertMilestone once
        // per item.
        appDao.insertMilestones(milestones)
    }

    // Delete Milestone
    suspend fun deleteMilestone(milestone: Milestone) {
        appDao.deleteMilestone(milestone)
    }

    // Clear all milestones
    suspend fun clearAllMilestones() {
        appDao.clearAllMilestones()
    }

    // Insert Weekly Journal
    suspend fun insertWeeklyJournal(weeklyJournal: WeeklyJournal) {
        appDao.insertWeeklyJournal(weeklyJournal)
    }

    // Chat History queries
    suspend fun insertChatHistory(chatHistory: ChatHistory) {
        appDao.insertChatHistory(chatHistory)
    }

    /**
     * Delegates the clear to the DAO; no confirmation or backup happens at this layer.
     */
    suspend fun clearChatHistory() {
        appDao.clearChatHistory()
    }
}
