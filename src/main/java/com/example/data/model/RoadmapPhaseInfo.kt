/*
 * A plain value pairing a roadmap phase number with its title and focus.
 */
package com.example.data.model

data class RoadmapPhaseInfo(
    val phase: Int,
    val title: String,
    val focus: String
)
