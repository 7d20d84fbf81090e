package com.example.data.model

/**
 * Nothing here ties completedAt to isCompleted. Callers must set both together so a milestone is
 * never completed without a time.
 */
data class Milestone(
    val id: Int = 0,
    val phase: Int,
    val title: String,
    val description: String,
    val targetPillar: String,
    val isCompleted: Boolean = false,
    val completedAt: Long? = null
)
