/*
 * Records a transaction stamped with the current wall-clock time in milliseconds, then inserts it
 * through the repository.
 */
package com.example.ui.viewmodel

import com.example.data.model.Transaction
import com.example.data.repository.BusinessRepository

/**
 * The category is stored exactly as passed, with no trimming or validation here.
 */
suspend fun logTransaction(repository: BusinessRepository, type: String, amount: Double, cleanCategory: String, description: String, definitePurpose: String) {
        val tx = Transaction(
            type = type, 
            amount = amount,
            category = cleanCategory,
            description = description,
            definitePurpose = definitePurpose,
            timestamp = System.currentTimeMillis()
        )
        repository.insertTransaction(tx)
    }
