/*
 * Lists the roadmap starting templates, each with a display label and a one-line description.
 */
package com.example.data.model

/**
 * The constants' name and ordinal follow declaration order, so renaming or reordering them changes
 * those values.
 */
enum class RoadmapTemplateType(val displayName: String, val description: String) {
    BLANK_SLATE(
        "Blank Slate (100% Custom Roadmap)",
        "Start completely empty so you build every milestone and category yourself."
    ),
    UNIVERSAL_TECH_STARTUP(
        "Service & Tech Business Starter",
        "Optional generic milestones: launch MVP, close anchor clients, scale operations."
    ),
    RETAIL_AND_COMMERCE(
        "Retail, Wholesale & Trade Starter",
        "Optional generic milestones: supplier accounts, inventory control, branch rollout."
    )
}
