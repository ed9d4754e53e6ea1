/*
 * Renders the agents page as one scrolling list: agent cards with enable switches and a Select
 * button, then, for the selected agent only, its skills and a form to create one, then the tools.
 * Every switch and button calls a view model action, and the shown values change only when the
 * state flow delivers the server's answer after refresh. The form's text lives in this composable,
 * not in the view model.
 */
package com.altevel.ai.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.altevel.ai.MainViewModel

/**
 * The page for enabling agents, skills and tools and for choosing the agent whose skills are
 * shown.
 */
@Composable
fun AgentsScreen(viewModel: MainViewModel) {
    val state by viewModel.state.collectAsState()
    // Form text survives recomposition but is lost when this screen leaves the composition.
    var skillName by remember { mutableStateOf("") }
    var skillDescription by remember { mutableStateOf("") }
    var skillInstructions by remember { mutableStateOf("") }
    // Null when nothing is selected or the selected id is not among the agents, which hides the
    // skills section.
    val selected = state.agents.firstOrNull { it.id == state.selectedAgentId }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item { Text("Agents", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold) }
        // Shown whenever the list is empty, including before the first refresh has loaded
        // anything.
        if (state.agents.isEmpty()) {
            item { Text("No agents reported by the server.", color = MaterialTheme.colorScheme.onSurfaceVariant) }
        }
        // Agent ids serve as keys; skill and tool keys get prefixes so no key repeats within this
        // one list, which LazyColumn requires.
        items(state.agents, key = { it.id }) { agent ->
            ToggleCard(agent.name, agent.mission, agent.enabled, "agent-enabled-${agent.id}", { viewModel.setAgentEnabled(agent.id, it) }) {
                OutlinedButton(
                    onClick = { viewModel.selectAgent(agent.id) },
                    enabled = agent.id != state.selectedAgentId,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(if (agent.id == state.selectedAgentId) "Selected" else "Select") }
            }
        }
        // Skills belong to the selected agent; with no agent selected the section is left out.
        if (selected != null) {
            item { Text("Skills of ${selected.name}", fontWeight = FontWeight.Bold) }
            if (state.skills.isEmpty()) {
                item { Text("No custom skills yet.", color = MaterialTheme.colorScheme.onSurfaceVariant) }
            }
            items(state.skills, key = { "skill-" + it.id }) { skill ->
                ToggleCard(skill.name, skill.description, skill.enabled, "skill-enabled-${skill.id}", { viewModel.setSkillEnabled(skill, it) })
            }
            item {
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text("Create skill", fontWeight = FontWeight.Bold)
                        OutlinedTextField(skillName, { skillName = it }, label = { Text("Skill name") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                        OutlinedTextField(skillDescription, { skillDescription = it }, label = { Text("Description") }, modifier = Modifier.fillMaxWidth())
                        OutlinedTextField(skillInstructions, { skillInstructions = it }, label = { Text("Instructions") }, minLines = 3, modifier = Modifier.fillMaxWidth())
                        // Enabled only with a name and instructions; createSkill itself checks the
                        // name and a selected agent again. The fields are cleared as soon as the
                        // request is launched, whether or not it succeeds.
                        Button(
                            onClick = {
                                viewModel.createSkill(skillName, skillDescription, skillInstructions)
                                skillName = ""
                                skillDescription = ""
                                skillInstructions = ""
                            },
                            enabled = skillName.isNotBlank() && skillInstructions.isNotBlank(),
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text("Create skill") }
                    }
                }
            }
        }
        item { Text("Tools", fontWeight = FontWeight.Bold) }
        if (state.tools.isEmpty()) {
            item { Text("No tools reported by the server.", color = MaterialTheme.colorScheme.onSurfaceVariant) }
        }
        items(state.tools, key = { "tool-" + it.id }) { tool ->
            ToggleCard(tool.id, tool.description, tool.enabled, "tool-enabled-${tool.id}", { viewModel.setToolEnabled(tool.id, it) })
        }
    }
}

/** A card with a bold title, an enable switch (`tag` names its item for tests), a description and any extra content. */
@Composable
private fun ToggleCard(
    title: String,
    description: String,
    checked: Boolean,
    tag: String,
    onChange: (Boolean) -> Unit,
    extra: @Composable () -> Unit = {},
) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) lets the title take the free width and pushes the switch to the end
                // of the row.
                Text(title, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                // The switch is controlled: it shows checked from state and only moves once
                // onChange's action refreshes the state.
                Switch(checked = checked, onCheckedChange = onChange, modifier = Modifier.testTag(tag))
            }
            Text(description, style = MaterialTheme.typography.bodySmall)
            // Empty unless a caller passes content; agent cards use it for the Select button.
            extra()
        }
    }
}
