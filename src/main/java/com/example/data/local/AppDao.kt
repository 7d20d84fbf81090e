/*
 * Room data access for the four tables. Each getAll query returns a Flow that Room re-runs and
 * re-emits whenever its table changes. Inserts, updates and deletes are suspend calls made from
 * coroutines.
 */
package com.example.data.local

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import com.example.data.model.ChatHistory
import com.example.data.model.Milestone
import com.example.data.model.Transaction
import com.example.data.model.WeeklyJournal
import kotlinx.coroutines.flow.Flow

@Dao
interface AppDao {
    // Transactions, newest first
    @Query("SELECT * FROM transactions ORDER BY timestamp DESC, id DESC")
    fun getAllTransactions(): Flow<List<Transaction>>

    @Insert
    suspend fun insertTransaction(transaction: Transaction)

    @Delete
    suspend fun deleteTransaction(transaction: Transaction)

    // Milestones, by phase then in the order they were added
    @Query("SELECT * FROM milestones ORDER BY phase ASC, id ASC")
    fun getAllMilestones(): Flow<List<Milestone>>

    @Insert
    suspend fun insertMilestone(milestone: Milestone)

    @Insert
    suspend fun insertMilestones(milestones: List<Milestone>)

    @Update
    suspend fun updateMilestone(milestone: Milestone)

    @Delete
    suspend fun deleteMilestone(milestone: Milestone)

    /**
     * Empties the whole milestones table in one statement, and observers of getAllMilestones then
     * receive an empty list.
     */
    @Query("DELETE FROM milestones")
    suspend fun clearAllMilestones()

    // Weekly journals, newest first
    @Query("SELECT * FROM weekly_journals ORDER BY timestamp DESC, id DESC")
    fun getAllWeeklyJournals(): Flow<List<WeeklyJournal>>

    @Insert
    suspend fun insertWeeklyJournal(weeklyJournal: WeeklyJournal)

    // Chat history, oldest first, so the last entries are the latest turns
    @Query("SELECT * FROM chat_history ORDER BY timestamp ASC, id ASC")
    fun getAllChatHistory(): Flow<List<ChatHistory>>

    @Insert
    suspend fun insertChatHistory(chatHistory: ChatHistory)

    @Query("DELETE FROM chat_history")
    suspend fun clearChatHistory()
}
