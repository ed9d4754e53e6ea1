/*
 * Renders the command-center dashboard from the view model's state flow: counts, three status
 * cards, kill-switch controls, and the current run and operation when they are present. Every
 * action goes to a view model method, so the screen only changes what it shows once the state flow
 * emits a new value. The only local state is the flag that opens the duplicate-risk retry dialog.
 * A retry whose prior outcome is unknown is authorized only from that dialog's confirm button.
 */
package com.altevel.ai.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.altevel.ai.MainViewModel

/**
 * Takes the view model for state and actions, plus a callback that leaves for settings; mode,
 * token and logout are not handled here.
 */
@Composable
fun DashboardScreen(viewModel: MainViewModel, onSettings: () -> Unit) {
    // Collecting the flow recomposes the screen on each emission, so every section below reflects
    // the latest snapshot.
    val state by viewModel.state.collectAsState()
    val st = state.status
    // Remembered across recompositions; the dialog's cancel, dismiss and confirm paths all set it
    // back to false.
    var confirmOverrideRetry by remember { mutableStateOf(false) }
    // Padding is applied after the scroll modifier, so the 16dp inset scrolls along with the
    // content.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Command Center", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Equal weights split the row into three cards of the same width, whatever digits they
            // show.
            MetricCard("Agents", st.agents.toString(), Modifier.weight(1f)); MetricCard("Tools", st.registeredTools.toString(), Modifier.weight(1f)); MetricCard("Approvals", st.pendingApprovals.toString(), Modifier.weight(1f))
        }
        // The healthy flag is inverted here: an engaged kill switch shows the warning icon, while
        // READY shows the check.
        StatusCard("Kill Switch", if (st.killSwitchEngaged) "ENGAGED" else "READY", !st.killSwitchEngaged)
        StatusCard("Tool Execution", if (st.toolsEnabled) "ENABLED" else "DISABLED", st.toolsEnabled)
        StatusCard("Network Tools", if (st.networkEnabled) "ENABLED" else "DISABLED", st.networkEnabled)
        Card(Modifier.fillMaxWidth()) { Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("Emergency Control", fontWeight = FontWeight.Bold); Text("Version ${st.version}. State-changing actions are accepted only by the authoritative server.")
            // The button always requests the opposite of the current state. The label flips only
            // after the server-backed state reports the change.
            if (st.killSwitchEngaged) Button(onClick = { viewModel.setKillSwitch(false) }, modifier = Modifier.fillMaxWidth()) { Text("Release Kill Switch") }
            else Button(onClick = { viewModel.setKillSwitch(true) }, modifier = Modifier.fillMaxWidth()) { Text("ENGAGE KILL SWITCH") }
            OutlinedButton(onClick = onSettings, modifier = Modifier.fillMaxWidth()) { Text("Change Mode / Rotate Token / Logout") }
        } }
        // The operation line prefers the active operation id and falls back to the last listed
        // one. For example, with no active id and ids [a, b] it shows "Operation: b"; with
        // neither, the line is omitted.
        state.currentRun?.let { run -> Card(Modifier.fillMaxWidth()) { Column(Modifier.padding(16.dp)) { Text("Current Agent Run", fontWeight = FontWeight.Bold); Text("${run.id} • ${run.status}"); (run.activeOperationId ?: run.operationIds.lastOrNull())?.let { Text("Operation: $it") }; run.errorCode?.let { Text("Error: $it") } } } }
        state.currentOperation?.let { op -> Card(Modifier.fillMaxWidth()) { Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Operation Recovery & Control", fontWeight = FontWeight.Bold); Text("${op.id} • ${op.toolId}")
            Text("Execution ${op.executionStatus} • Reconciliation ${op.reconciliationStatus} • Verification ${op.verificationStatus}")
            op.deadlineAt?.let { Text("Absolute deadline: $it", style = MaterialTheme.typography.bodySmall) }
            // Termination is offered for any execution status that has not yet reached an end
            // state in this list, including one already marked TERMINATION_REQUESTED.
            if (op.executionStatus in setOf("NOT_STARTED", "PENDING_EXECUTION", "EXECUTING", "TERMINATION_REQUESTED")) {
                OutlinedButton(onClick = viewModel::terminateCurrentOperation, modifier = Modifier.fillMaxWidth()) { Text("Terminate Subprocess") }
            }
            // A retry without the override is offered only when the timed-out attempt is known not
            // to have applied and an attempt id exists; it passes false.
            if (op.executionStatus == "TIMED_OUT" && op.reconciliationStatus == "NOT_APPLIED" && op.currentExecutionAttemptId != null) {
                Button(onClick = { viewModel.authorizeCurrentRetry(false) }, modifier = Modifier.fillMaxWidth()) { Text("Authorize Safe Retry") }
            }
            // An unknown prior outcome needs explicit confirmation before a retry is authorized.
            if (op.executionStatus == "TIMED_OUT" && op.reconciliationStatus == "UNKNOWN" && op.currentExecutionAttemptId != null) {
                // This button only opens the dialog; authorizeCurrentRetry(true) is called from
                // the dialog's confirm button.
                Button(onClick = { confirmOverrideRetry = true }, modifier = Modifier.fillMaxWidth()) { Text("Confirm Duplicate-Risk Retry") }
                Text("Prior outcome is UNKNOWN. Retrying may duplicate a side effect.", style = MaterialTheme.typography.bodySmall)
            }
        } } }
    }
    // The dialog is declared outside the scrolling column, so it appears over the screen rather
    // than inside the scrolled content.
    if (confirmOverrideRetry) {
        // Confirm clears the flag before authorizing, so the dialog closes even if the request
        // then fails.
        AlertDialog(onDismissRequest = { confirmOverrideRetry = false }, confirmButton = {
            Button(onClick = { confirmOverrideRetry = false; viewModel.authorizeCurrentRetry(true) }) { Text("Confirm Retry") }
        }, dismissButton = { TextButton(onClick = { confirmOverrideRetry = false }) { Text("Cancel") } }, title = { Text("Confirm Duplicate-Risk Retry") }, text = { Text("The server reported an unknown reconciliation state. A fresh source-bound approval is mandatory.") })
    }
}
/**
 * Shows the value in a large bold style above a smaller label; the caller's modifier carries the
 * row weight.
 */
@Composable private fun MetricCard(label: String, value: String, modifier: Modifier = Modifier) { Card(modifier) { Column(Modifier.padding(12.dp)) { Text(value, style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold); Text(label, style = MaterialTheme.typography.labelMedium) } } }
/**
 * Picks a check or warning icon from the healthy flag with no content description. The weighted
 * column takes the width left after the icon and spacer.
 */
@Composable private fun StatusCard(label: String, value: String, healthy: Boolean) { Card(Modifier.fillMaxWidth()) { Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) { Icon(if (healthy) Icons.Filled.CheckCircle else Icons.Filled.Warning, null); Spacer(Modifier.width(12.dp)); Column(Modifier.weight(1f)) { Text(label, fontWeight = FontWeight.Bold); Text(value) } } } }
