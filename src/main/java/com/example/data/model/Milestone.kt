/*
 * A Room row for one roadmap milestone, tagged with a phase number and a pillar name.
 */
package com.example.data.model

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * completedAt stays null unless set; nothing here links it to isCompleted.
 */
@Entity(tableName = "milestones")
data class Milestone(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val phase: Int,
    val title: String,
    val description: String,
    val targetPillar: String,
    val isCompleted: Boolean = false,
    val completedAt: Long? = null
)
