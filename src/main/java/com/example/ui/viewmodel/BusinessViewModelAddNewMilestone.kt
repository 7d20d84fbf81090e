/*
 * Builds a new, not-yet-completed Milestone from the given fields and hands it to the repository
 * for insertion.
 */
package com.example.ui.viewmodel

import com.example.data.model.Milestone
import com.example.data.repository.BusinessRepository

suspend fun addNewMilestone(
    repository: BusinessRepository,
    phase: Int,
    title: String,
    description: String,
    targetPillar: String
) {
    // Completion is set later, only through toggleMilestoneCompleted.
    val ms = Milestone(
        phase = phase,
        title = title,
        description = description,
        targetPillar = targetPillar,
        isCompleted = false
    )
    repository.insertMilestone(ms)
}
