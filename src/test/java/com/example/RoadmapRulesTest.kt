/*
 * Checks roadmap rules on view models built directly. Phase labels are written to shared
 * preferences before a new view model reads them. Milestone edits are awaited through awaitRows.
 */
package com.example

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules behind the roadmap: stored phase labels and milestone edits. */
@RunWith(RobolectricTestRunner::class)
class RoadmapRulesTest {
    @After
    fun tearDown() = closeDatabase()

    private fun storePhases(json: String) =
        ApplicationProvider.getApplicationContext<Application>()
            .getSharedPreferences("wealthmind_prefs", Context.MODE_PRIVATE)
            .edit().putString("custom_roadmap_phases_json", json).commit()

    @Test
    fun storedPhaseLabelsLoadWithDefaultsForBlankTitlesAndMalformedValues() {
        val defaults = newViewModel().roadmapPhases.value
        // Phase 1's blank title drops that whole entry, focus included; phase 3 is overridden, and
        // phase 9 matches no phase.
        storePhases("""[{"phase":1,"title":" ","focus":"Kept?"},{"phase":3,"title":"Grow","focus":"Two shops"},{"phase":9,"title":"Nine"}]""")
        val loaded = newViewModel().roadmapPhases.value
        assertEquals(listOf(defaults[0], defaults[1], defaults[2].copy(title = "Grow", focus = "Two shops"), defaults[3]), loaded)

        // The closing bracket is missing, so the unparsable value falls back to all defaults.
        storePhases("""[{"title":"No phase"}""")
        assertEquals(defaults, newViewModel().roadmapPhases.value)
    }

    @Test
    fun milestoneUpdateIgnoresBlankTitleAndDefaultsBlankPillar() {
        val vm = newViewModel()
        vm.addNewMilestone(1, "Launch", "MVP", "Core Operations")
        val stored = vm.awaitRows(vm.milestones, 1).single()
        // A blank title makes this update change nothing.
        vm.updateMilestone(stored, 3, "  ", "Changed", "Sales")
        // The values are trimmed, and the blank pillar becomes General.
        vm.updateMilestone(stored, 2, " Launch v2 ", " Paid MVP ", " ")
        val updated = vm.awaitRows(vm.milestones, 1) { it.single().title != "Launch" }.single()
        assertEquals(stored.copy(phase = 2, title = "Launch v2", description = "Paid MVP", targetPillar = "General"), updated)
    }
}
