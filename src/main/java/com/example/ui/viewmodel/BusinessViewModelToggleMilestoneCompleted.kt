/*
 * Flips a milestone's completion flag and saves the copy: completing sets completedAt to now, and
 * reopening clears it to null.
 */
package com.example.ui.viewmodel

import com.example.data.model.Milestone
import com.example.data.repository.BusinessRepository

suspend fun toggleMilestoneCompleted(repository: BusinessRepository, milestone: Milestone) {
            // Both fields test the original flag, read before the flip.
            val updated = milestone.copy(
                isCompleted = !milestone.isCompleted,
                completedAt = if (!milestone.isCompleted) System.currentTimeMillis() else null
            )
            repository.updateMilestone(updated)
    }
