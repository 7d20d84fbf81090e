package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import com.example.data.model.Milestone
import com.example.data.model.RoadmapPhaseInfo
import com.example.data.model.RoadmapTemplateType
import com.example.ui.theme.AccentGold
import com.example.ui.theme.CardSlate
import com.example.ui.theme.CoralWarning
import com.example.ui.theme.LightMint
import com.example.ui.theme.LuxuryGold
import com.example.ui.theme.SoftGray
import com.example.ui.viewmodel.BusinessViewModel

@Composable
fun RoadmapScreen(viewModel: BusinessViewModel, milestones: List<Milestone>) {
    val profile by viewModel.businessProfile.collectAsState()
    val roadmapPhases by viewModel.roadmapPhases.collectAsState()
    // The milestone open in the edit dialog; null while none is.
    var editing by remember { mutableStateOf<Milestone?>(null) }
    var phase by rememberSaveable { mutableStateOf(1) }
    var title by rememberSaveable { mutableStateOf("") }
    var description by rememberSaveable { mutableStateOf("") }
    var pillar by rememberSaveable { mutableStateOf(profile.pillars.first()) }
    var message by rememberSaveable { mutableStateOf("") }
    var editingPhase by rememberSaveable { mutableStateOf<Int?>(null) }

    TabColumn {
        SectionTitle("Templates")
        RoadmapTemplateType.entries.forEach { template ->
            OutlinedButton(
                onClick = {
                    viewModel.loadRoadmapTemplate(template)
                    message = "Loaded ${template.displayName}."
                },
                modifier = Modifier.fillMaxWidth()
            ) {
                Text(template.displayName)
            }
            Text(
                text = template.description,
                style = MaterialTheme.typography.bodySmall.copy(color = SoftGray)
            )
        }

        // The milestone fields, in the add form below or in the edit dialog, never both at once.
        val milestoneFields: @Composable () -> Unit = {
            ChipRow((1..4).map { "Phase $it" }, "Phase $phase") { phase = it.removePrefix("Phase ").toInt() }
            FormField("Title", title) { title = it }
            FormField("Description", description) { description = it }
            ChipRow(profile.pillars, pillar) { pillar = it }
        }
        fun closeForm() {
            editing = null
            title = ""
            description = ""
        }
        SectionTitle("Add a milestone")
        if (editing == null) {
            milestoneFields()
            Button(
                onClick = {
                    viewModel.addNewMilestone(phase, title, description, pillar)
                    message = "Milestone added."
                    closeForm()
                },
                modifier = Modifier.fillMaxWidth()
            ) {
                Text("Add milestone")
            }
        }
        editing?.let { current ->
            AlertDialog(
                onDismissRequest = { closeForm() },
                title = { Text("Edit milestone") },
                text = {
                    Column(
                        modifier = Modifier.verticalScroll(rememberScrollState()),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        milestoneFields()
                    }
                },
                confirmButton = {
                    Button(
                        onClick = {
                            viewModel.updateMilestone(current, phase, title, description, pillar)
                            message = if (title.isBlank()) "A milestone needs a title." else "Milestone saved."
                            closeForm()
                        }
                    ) {
                        Text("Save milestone")
                    }
                },
                dismissButton = {
                    OutlinedButton(onClick = { closeForm() }) {
                        Text("Cancel")
                    }
                }
            )
        }
        ResultText(message)

        roadmapPhases.forEach { info ->
            PhaseCard(
                info = info,
                milestones = milestones.filter { it.phase == info.phase },
                editingLabels = editingPhase == info.phase,
                onEditLabels = { editingPhase = info.phase },
                onSaveLabels = { newTitle, newFocus ->
                    viewModel.updateRoadmapPhase(info.phase, newTitle, newFocus)
                    editingPhase = null
                },
                onToggle = { viewModel.toggleMilestoneCompleted(it) },
                onEdit = { milestone ->
                    editing = milestone
                    phase = milestone.phase
                    title = milestone.title
                    description = milestone.description
                    pillar = milestone.targetPillar
                },
                onDelete = { viewModel.removeMilestone(it) }
            )
        }
        OutlinedButton(
            onClick = {
                viewModel.resetRoadmapPhases()
                editingPhase = null
            },
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("Reset phase labels", color = CoralWarning)
        }
    }
}

// One phase: its labels (editable in place) and its milestones.
@Composable
private fun PhaseCard(
    info: RoadmapPhaseInfo,
    milestones: List<Milestone>,
    editingLabels: Boolean,
    onEditLabels: () -> Unit,
    onSaveLabels: (String, String) -> Unit,
    onToggle: (Milestone) -> Unit,
    onEdit: (Milestone) -> Unit,
    onDelete: (Milestone) -> Unit
) {
    Card(
        colors = CardDefaults.cardColors(containerColor = CardSlate),
        modifier = Modifier.fillMaxWidth()
    ) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            if (editingLabels) {
                var newTitle by rememberSaveable { mutableStateOf(info.title) }
                var newFocus by rememberSaveable { mutableStateOf(info.focus) }
                FormField("Phase title", newTitle) { newTitle = it }
                FormField("Phase focus", newFocus) { newFocus = it }
                Button(onClick = { onSaveLabels(newTitle, newFocus) }, modifier = Modifier.fillMaxWidth()) {
                    Text("Save phase")
                }
            } else {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = info.title,
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.titleMedium.copy(color = LuxuryGold, fontWeight = FontWeight.Bold)
                    )
                    IconButton(onClick = onEditLabels) {
                        Icon(imageVector = Icons.Default.Edit, contentDescription = "Edit phase ${info.phase}")
                    }
                }
                Text(text = info.focus, style = MaterialTheme.typography.bodySmall.copy(color = SoftGray))
            }
            milestones.forEach { milestone ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .toggleable(
                            value = milestone.isCompleted,
                            role = Role.Checkbox,
                            onValueChange = { onToggle(milestone) }
                        ),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Checkbox(checked = milestone.isCompleted, onCheckedChange = null)
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .padding(start = 8.dp)
                    ) {
                        Text(
                            text = milestone.title,
                            style = MaterialTheme.typography.bodyLarge.copy(
                                color = if (milestone.isCompleted) LightMint else LuxuryGold,
                                textDecoration = if (milestone.isCompleted) TextDecoration.LineThrough else null
                            )
                        )
                        Text(text = milestone.description, style = MaterialTheme.typography.bodySmall.copy(color = SoftGray))
                        Text(
                            text = "Pillar: ${milestone.targetPillar}",
                            style = MaterialTheme.typography.labelSmall.copy(color = AccentGold)
                        )
                    }
                    IconButton(onClick = { onEdit(milestone) }) {
                        Icon(imageVector = Icons.Default.Edit, contentDescription = "Edit ${milestone.title}")
                    }
                    IconButton(onClick = { onDelete(milestone) }) {
                        Icon(imageVector = Icons.Default.Delete, contentDescription = "Delete ${milestone.title}")
                    }
                }
            }
        }
    }
}
