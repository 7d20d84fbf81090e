/*
 * Drives the Roadmap tab after the gates. Milestones are added, toggled, edited and deleted
 * through the UI, a starter template is applied, and phase labels are renamed and reset. Each step
 * waits on the view model's milestones or on screen text. Some checks build a fresh view model to
 * show what was written to storage.
 */
package com.example

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.example.data.model.Milestone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Roadmap tab, driven as an owner does. */
@RunWith(RobolectricTestRunner::class)
class RoadmapTest {
    val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(freshAppPerTest()).around(compose)

    private fun openRoadmap() {
        compose.passGates()
        compose.onNodeWithText("Roadmap").performClick()
    }

    private fun waitForMilestones(until: (List<Milestone>) -> Boolean) =
        compose.waitUntil(10_000) { until(compose.viewModel.milestones.value) }

    @Test
    fun milestonesAreAddedCompletedEditedAndDeleted() {
        openRoadmap()
        // The phase and pillar chips set the form before Add milestone is clicked; the phase 2
        // milestone is added first.
        compose.clickOn("Phase 2")
        compose.typeInto("Title", "Open second shop")
        compose.typeInto("Description", "Kariakoo branch")
        compose.clickOn("Sales & Marketing")
        compose.clickOn("Add milestone")
        compose.clickOn("Phase 1")
        compose.typeInto("Title", "Register company")
        compose.clickOn("General")
        compose.clickOn("Add milestone")
        waitForMilestones { it.size == 2 }
        // The list is ordered by phase, so the phase 1 milestone leads even though it was added
        // second.
        assertEquals(
            listOf(Triple(1, "Register company", "General"), Triple(2, "Open second shop", "Sales & Marketing")),
            compose.viewModel.milestones.value.map { Triple(it.phase, it.title, it.targetPillar) }
        )

        // Tapping the title toggles completion, setting completedAt and then clearing it again.
        compose.clickOn("Register company")
        waitForMilestones { it.first().completedAt != null }
        assertTrue(compose.viewModel.milestones.value.first().isCompleted)
        compose.clickOn("Register company")
        waitForMilestones { !it.first().isCompleted }
        assertNull(compose.viewModel.milestones.value.first().completedAt)

        // The edit and delete buttons are told apart by their content descriptions, which carry
        // the title.
        compose.onNodeWithContentDescription("Edit Open second shop").performScrollTo().performClick()
        compose.typeInto("Title", "Open branch")
        compose.onNodeWithText("Save milestone").performClick()
        compose.waitForText("Open branch")
        compose.onNodeWithContentDescription("Delete Open branch").performScrollTo().performClick()
        waitForMilestones { it.map { m -> m.title } == listOf("Register company") }
    }

    @Test
    fun retailTemplateFillsEachPhaseWithTheProfilesPillars() {
        openRoadmap()
        // With this pillar removed first, none of the template's 11 milestones target it.
        compose.runOnUiThread { compose.viewModel.removeBusinessPillar("Core Operations") }
        compose.clickOn("Retail, Wholesale & Trade Starter")
        waitForMilestones { it.size == 11 }
        val milestones = compose.viewModel.milestones.value
        assertEquals(
            mapOf("Sales & Marketing" to 5, "Savings & Investments" to 4, "General" to 2),
            milestones.groupingBy { it.targetPillar }.eachCount()
        )
        compose.waitForText("Enduring Family Asset Endowment")
        // each milestone shows after its own phase's title and before the next phase's
        val texts = screenText(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        // Holds the index of each phase title in screen order, plus texts.size as the end of the
        // last phase. For example, a phase 2 milestone must fall between the second and third
        // titles.
        val phaseAt = compose.viewModel.roadmapPhases.value.map { texts.indexOf(it.title) } + texts.size
        milestones.forEach { m ->
            assertTrue(m.title, texts.indexOf(m.title) in phaseAt[m.phase - 1]..phaseAt[m.phase])
        }
    }

    @Test
    fun phaseLabelsAreRenamedStoredAndReset() {
        openRoadmap()
        compose.onNodeWithContentDescription("Edit phase 2").performScrollTo().performClick()
        compose.typeInto("Phase title", "PHASE 2 — SCALE")
        compose.typeInto("Phase focus", "Two more branches")
        compose.clickOn("Save phase")
        compose.waitForText("PHASE 2 — SCALE")
        compose.onNodeWithContentDescription("Edit phase 1").performScrollTo().performClick()
        // A blank title falls back to the default label, which the wait below finds.
        compose.typeInto("Phase title", " ")
        compose.clickOn("Save phase")
        compose.waitForText("PHASE 1 — STABILIZE & CASH FLOW")
        // A new view model reads the stored labels, so this proves the focus was saved; index 1 is
        // phase 2.
        assertEquals("Two more branches", newViewModel().roadmapPhases.value[1].focus)

        compose.clickOn("Reset phase labels")
        // Resetting restores the default title both on screen and in storage.
        compose.waitForText("PHASE 2 — SYSTEMS & GROWTH")
        assertEquals("PHASE 2 — SYSTEMS & GROWTH", newViewModel().roadmapPhases.value[1].title)
    }
}
