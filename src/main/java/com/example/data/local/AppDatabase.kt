/*
 * Declares the Room database over the four entity tables and hands out a single, lazily built
 * instance per process through getDatabase.
 */
package com.example.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.example.data.model.ChatHistory
import com.example.data.model.Milestone
import com.example.data.model.Transaction
import com.example.data.model.WeeklyJournal
import kotlinx.coroutines.CoroutineScope

@Database(
    entities = [Transaction::class, Milestone::class, WeeklyJournal::class, ChatHistory::class],
    version = 1,
    exportSchema = false
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun appDao(): AppDao

    companion object {
        @Volatile
        private var INSTANCE: AppDatabase? = null

        // One instance per process. The scope is the caller's; nothing is seeded, so a new
        // install starts empty.
        fun getDatabase(context: Context, scope: CoroutineScope): AppDatabase {
            return INSTANCE ?: synchronized(this) {
                // Checked again under the lock, so two threads that both saw null cannot build two
                // databases; applicationContext keeps the database from holding on to an activity.
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "wealthmind_database"
                ).build().also { INSTANCE = it }
            }
        }
    }
}
