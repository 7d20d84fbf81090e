package com.example.ui.viewmodel

import android.content.Context
import android.content.Intent

import androidx.core.content.FileProvider
import androidx.lifecycle.viewModelScope

import com.example.data.local.AppDatabase

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

fun exportDatabaseBackup(context: Context, model: BusinessViewModel, callback: (String?) -> Unit) {
    try {
        val db = AppDatabase.getDatabase(context, model.viewModelScope)
        // Checkpoint WAL to commit recent updates
        try {
            // A FULL checkpoint folds WAL pages into the main file, so the raw copy below includes
            // recent writes. The pragma runs only when its cursor is stepped. If it fails, the
            // export continues with a possibly staler copy.
            db.openHelper
                .writableDatabase
                .query("PRAGMA wal_checkpoint(FULL)")
                .apply { moveToFirst() }
                .close()
        } catch (e: Exception) {
            // Safe to continue
        }

        val dbFile = context.getDatabasePath("wealthmind_database")
        // With no database file yet, the callback gets null and nothing is shared.
        if (!dbFile.exists()) {
            callback(null)
            return
        }

        // Every export overwrites this same cache file.
        val backupFile = File(context.cacheDir, "dirapesa_wealth_ledger_backup.db")
        
        FileInputStream(dbFile).use { input ->
            FileOutputStream(backupFile).use { output ->
                input.copyTo(output)
            }
        }

        val authority = "${context.packageName}.fileprovider"
        val fileUri = FileProvider.getUriForFile(context, authority, backupFile)

        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "application/octet-stream"
            putExtra(Intent.EXTRA_STREAM, fileUri)
            putExtra(Intent.EXTRA_SUBJECT, "${model.businessProfile.value.businessName} Database Backup")
            putExtra(Intent.EXTRA_TEXT, "Wealth-building ledger SQLite backup for ${model.businessProfile.value.businessName}.")
            // Lets the chosen app read the file through the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }

        val chooser = Intent.createChooser(intent, "Download SQLite Backup")
        // Required because the context may not be an Activity.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(chooser)
        callback(backupFile.absolutePath)
    } catch (e: Exception) {
        e.printStackTrace()
        callback(null)
    }
}
