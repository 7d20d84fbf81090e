/*
 * Exercises the view model with no activity or compose rule, waiting on its flows with awaitRows
 * and closing the database singleton after each test. The writes go in two rounds so that ordering
 * can be checked. The row count is then read back from the database file itself.
 */
package com.example

import android.app.Application
import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataLayerTest {
    @After
    fun tearDown() = closeDatabase()

    @Test
    fun storedRowsComeBackInOrderFromTheDatabaseFile() {
        val vm = newViewModel()
        vm.logTransaction("INCOME", 500.0, "Sales", "first sale", "")
        vm.addNewMilestone(2, "Hire", "Lead", "General")
        vm.logWeeklyJournal("Shipped v1", "Nothing")
        // each write runs in its own coroutine: let the first ones land before the later ones
        vm.awaitRows(vm.transactions, 1)
        vm.awaitRows(vm.weeklyJournals, 1)
        // Lets the clock move on so the second round's rows are stamped later than the first's, as
        // the newest-first checks below need.
        Thread.sleep(5)
        vm.logTransaction("EXPENSE", 200.0, "", "rent", "")
        vm.addNewMilestone(1, "Launch", "MVP", "Core Operations")
        vm.logWeeklyJournal("Closed a client", "Cash")
        // With no key stored, the reply is produced offline, so both a user row and a model row
        // appear.
        vm.sendChatMessage("How am I doing?")

        assertEquals(listOf("rent", "first sale"), vm.awaitRows(vm.transactions, 2).map { it.description })
        assertEquals("General Expense", vm.transactions.value.first().category)
        // Milestones come back by phase, not by age: Launch is phase 1.
        assertEquals(listOf("Launch", "Hire"), vm.awaitRows(vm.milestones, 2).map { it.title })
        assertEquals(listOf("Closed a client", "Shipped v1"), vm.awaitRows(vm.weeklyJournals, 2).map { it.executedThisWeek })
        val chat = vm.awaitRows(vm.chatHistory, 2)
        assertEquals(listOf("user", "model"), chat.map { it.role })
        assertEquals("How am I doing?", chat.first().message)

        // Opening the file read-only shows that the rows reached disk, not just the flows.
        val path = ApplicationProvider.getApplicationContext<Application>().getDatabasePath("wealthmind_database").path
        SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
            db.rawQuery("SELECT COUNT(*) FROM transactions", null).use { it.moveToFirst(); assertEquals(2, it.getInt(0)) }
        }
    }
}
