package com.example.data.model

/**
 * The timestamp is taken when the object is built, not when it is stored. Copying with copy()
 * keeps the original time.
 */
data class ChatHistory(
    val id: Int = 0,
    val role: String,
    val message: String,
    val timestamp: Long = System.currentTimeMillis()
)
