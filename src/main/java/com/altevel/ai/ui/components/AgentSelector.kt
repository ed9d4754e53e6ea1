/*
 * Shows the current agent's name on a full-width button that opens a drop-down menu: a global
 * entry first, then every agent in list order. Picking an entry reports its id, or null for
 * global, through onSelect and closes the menu; the selection itself is owned by the caller.
 */
package com.altevel.ai.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SmartToy
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.altevel.ai.data.AgentInfo

/** Picks the agent for chat and learning, or none (null) for the global scope. */
@Composable
fun AgentSelector(agents: List<AgentInfo>, selectedAgentId: String?, onSelect: (String?) -> Unit) {
    // Open or closed lives only in this composable and starts closed.
    var expanded by remember { mutableStateOf(false) }
    Box(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 2.dp)) {
        OutlinedButton(onClick = { expanded = true }, modifier = Modifier.fillMaxWidth()) {
            Icon(Icons.Default.SmartToy, contentDescription = null)
            Spacer(Modifier.width(8.dp))
            // A null id, or one no longer among agents, shows the global label.
            Text(agents.firstOrNull { it.id == selectedAgentId }?.name ?: "No agent (global)")
        }
        // Tapping outside only closes the menu; the selection stays.
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            DropdownMenuItem(text = { Text("No agent (global)") }, onClick = { onSelect(null); expanded = false })
            agents.forEach { agent ->
                DropdownMenuItem(text = { Text(agent.name) }, onClick = { onSelect(agent.id); expanded = false })
            }
        }
    }
}
