/*
 * Renders the learning screen: a form that submits verified knowledge for owner approval, a file
 * picker that uploads teaching documents, web research and schedule controls, and read-only lists
 * of research schedules, research jobs, pending submissions and approved knowledge. Every list is
 * read from the view model's collected state, while the form fields live in local remembered state
 * that the buttons read, pass on to view model calls and usually clear. A picked file goes from
 * the OpenDocument launcher into a coroutine running importTeachingFile, and its derived title is
 * written back into the local title field. LearningCard draws one pending submission and reports
 * approve or reject back through caller-supplied callbacks.
 */
package com.altevel.ai.ui.screens

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.altevel.ai.MainViewModel
import com.altevel.ai.data.LearningSubmission
import com.altevel.ai.uploadTeachingFile
import com.altevel.ai.ui.components.AgentSelector
import kotlinx.coroutines.launch

@Composable
fun LearningScreen(viewModel: MainViewModel) {
    // Each new value emitted by the view model's state flow recomposes the screen, so all the
    // lists below always show the latest snapshot.
    val state by viewModel.state.collectAsState()
    // These fields use remember, not rememberSaveable, so they survive recomposition but are reset
    // to their initial values when the activity is recreated.
    var title by remember { mutableStateOf("") }
    var content by remember { mutableStateOf("") }
    var researchTopic by remember { mutableStateOf("") }
    // The initial text "24" matches the fallback used by both schedule buttons when the field
    // cannot be parsed.
    var scheduleHours by remember { mutableStateOf("24") }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // OpenDocument hands back null when the user cancels the picker, which is why the callback
    // checks the uri before doing anything.
    val teachingFilePicker = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenDocument()
    ) { uri ->
        if (uri != null) {
            // The import suspends, so it runs in the composition-bound scope, and leaving the
            // screen cancels any upload still in flight.
            scope.launch {
                // The callback only fills the title field with the file-derived name; the content
                // field is left as it was.
                importTeachingFile(context, uri, viewModel) { title = it }
            }
        }
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item { Text("Learning", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold) }
        item {
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Submit verified knowledge", fontWeight = FontWeight.Bold)
                    Text("Knowledge stays pending until OWNER approval. Approved content becomes agent-scoped RAG knowledge.")
                    OutlinedTextField(title, { title = it }, label = { Text("Title") }, modifier = Modifier.fillMaxWidth())
                    OutlinedTextField(content, { content = it }, label = { Text("Trusted, verified content") }, minLines = 4, modifier = Modifier.fillMaxWidth())
                    AgentSelector(state.agents, state.selectedAgentId, viewModel::selectAgent)
                    // The title and content are passed to submitLearning before the fields are
                    // cleared. The button stays disabled while either field is empty or only
                    // whitespace.
                    Button(
                        onClick = {
                            viewModel.submitLearning(title, content)
                            title = ""
                            content = ""
                        },
                        enabled = title.isNotBlank() && content.isNotBlank(),
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("Submit for approval") }
                    // The MIME array limits the picker to plain text, Markdown, JSON, PDF and
                    // .docx files.
                    OutlinedButton(
                        onClick = {
                            teachingFilePicker.launch(
                                arrayOf(
                                    "text/plain",
                                    "text/markdown",
                                    "application/json",
                                    "application/pdf",
                                    "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
                                )
                            )
                        },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("Teach with PDF or Word file") }
                    Text("Files are extracted on the server and remain PENDING until OWNER approval.", style = MaterialTheme.typography.bodySmall)
                }
            }
        }
        item {
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Web Research Training", fontWeight = FontWeight.Bold)
                    Text("Runs real web search (when configured) grounded in live fetched sources. The result is never learned automatically; it becomes a pending submission for OWNER review.")
                    OutlinedTextField(researchTopic, { researchTopic = it }, label = { Text("Topic to research") }, minLines = 2, modifier = Modifier.fillMaxWidth())
                    // After the call the topic is cleared, so a second tap cannot resend the same
                    // topic until it is typed again.
                    Button(
                        onClick = {
                            viewModel.createResearch(researchTopic)
                            researchTopic = ""
                        },
                        enabled = researchTopic.isNotBlank(),
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("Run research into pending learning") }
                    // This button takes the same topic field as the single-research button and
                    // clears it the same way.
                    OutlinedButton(
                        onClick = {
                            viewModel.trainAllAgents(researchTopic)
                            researchTopic = ""
                        },
                        enabled = researchTopic.isNotBlank(),
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("Train all agents on this topic") }
                    // Non-digits are dropped and the text is cut to three characters, so "1a2b"
                    // becomes "12" and "99999" becomes "999". The schedule buttons clamp the value
                    // further.
                    OutlinedTextField(
                        value = scheduleHours,
                        onValueChange = { scheduleHours = it.filter(Char::isDigit).take(3) },
                        label = { Text("Repeat every hours") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The hours value is parsed at click time: an empty field gives null and
                        // falls back to 24, "0" is raised to 1, "999" is lowered to 720, and "48"
                        // stays 48. This button passes false as the flag and keeps the topic text;
                        // Enable passes true and clears it.
                        OutlinedButton(
                            onClick = {
                                val hours = scheduleHours.toIntOrNull()?.coerceIn(1, 720) ?: 24
                                viewModel.createResearchSchedule(researchTopic, false, hours)
                            },
                            enabled = researchTopic.isNotBlank(),
                            modifier = Modifier.weight(1f),
                        ) { Text("Save schedule") }
                        // This button uses the same clamping as Save schedule, but passes true and
                        // then clears the topic.
                        OutlinedButton(
                            onClick = {
                                val hours = scheduleHours.toIntOrNull()?.coerceIn(1, 720) ?: 24
                                viewModel.createResearchSchedule(researchTopic, true, hours)
                                researchTopic = ""
                            },
                            enabled = researchTopic.isNotBlank(),
                            modifier = Modifier.weight(1f),
                        ) { Text("Enable") }
                    }
                }
            }
        }
        item { Text("Training schedules", fontWeight = FontWeight.Bold) }
        // The placeholder is added as a separate item only when the list is empty. In that case
        // the items call below adds nothing.
        if (state.researchSchedules.isEmpty()) {
            item {
                Text(
                    "No schedules yet. Automation stores topics and cadence only; no learning bypass exists.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        // Keying by id keeps each card tied to its schedule when the list changes. LazyColumn
        // requires unique keys and throws on duplicates, so ids must be unique.
        items(state.researchSchedules, key = { it.id }) { schedule ->
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(schedule.topic, fontWeight = FontWeight.Bold)
                    // A null targetAgentId is shown as GLOBAL, giving for example "24h • PAUSED •
                    // Agent: GLOBAL".
                    Text(
                        "${schedule.intervalHours}h • ${if (schedule.enabled) "ENABLED" else "PAUSED"} • Agent: " +
                            (schedule.targetAgentId ?: "GLOBAL"),
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The toggle receives the whole schedule object, while Run now and Delete
                        // pass only its id.
                        Button(
                            onClick = { viewModel.toggleResearchSchedule(schedule) },
                            modifier = Modifier.weight(1f),
                        ) { Text(if (schedule.enabled) "Pause" else "Resume") }
                        OutlinedButton(
                            onClick = { viewModel.runResearchScheduleNow(schedule.id) },
                            modifier = Modifier.weight(1f),
                        ) { Text("Run now") }
                        TextButton(
                            onClick = { viewModel.deleteResearchSchedule(schedule.id) },
                            modifier = Modifier.weight(1f),
                        ) { Text("Delete") }
                    }
                }
            }
        }
        item { Text("Web research queue", fontWeight = FontWeight.Bold) }
        if (state.researchJobs.isEmpty()) {
            item { Text("No research executed yet.", color = MaterialTheme.colorScheme.onSurfaceVariant) }
        }
        items(state.researchJobs, key = { it.id }) { job ->
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(job.topic, fontWeight = FontWeight.Bold)
                    // A null searchStatus is shown as BUILTIN, and the learning id is appended
                    // only when present. For example: "Status: DONE • Search: BUILTIN • Sources:
                    // 3".
                    Text(
                        "Status: ${job.status} • Search: ${job.searchStatus ?: "BUILTIN"} • Sources: ${job.sourceCount}" +
                            (job.learningSubmissionId?.let { " • learning $it" } ?: ""),
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // The error line appears only when the job carries an errorCode.
                    job.errorCode?.let {
                        Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                    }
                    // The heading and the source lines are skipped entirely for jobs with no
                    // sources. Each source prints as "[index] title (status)" followed by its URL
                    // on the next line.
                    if (job.sources.isNotEmpty()) {
                        Text("Live sources", fontWeight = FontWeight.SemiBold)
                        job.sources.forEach { source ->
                            Text(
                                "[${source.index}] ${source.title} (${source.status})\n${source.url}",
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                }
            }
        }
        item { Text("Pending approvals (OWNER only)", fontWeight = FontWeight.Bold) }
        if (state.pendingLearning.isEmpty()) {
            item { Text("No pending submissions.", color = MaterialTheme.colorScheme.onSurfaceVariant) }
        }
        // Each card's lambdas capture that submission's id, so approve and reject always act on
        // the row they were tapped in.
        items(state.pendingLearning, key = { it.id }) { item ->
            LearningCard(item, onApprove = { viewModel.approveLearning(item.id) }, onReject = { viewModel.rejectLearning(item.id) })
        }
        item { Text("Approved long-term knowledge", fontWeight = FontWeight.Bold) }
        if (state.knowledge.isEmpty()) {
            item { Text("No approved knowledge yet.", color = MaterialTheme.colorScheme.onSurfaceVariant) }
        }
        items(state.knowledge, key = { it.id }) { item ->
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(item.title, fontWeight = FontWeight.Bold)
                    Text(item.contentPreview, maxLines = 3)
                    // String.format uses the default locale and rounds half-up, so 0.875 shows as
                    // "0.88", or "0,88" in locales that use a decimal comma.
                    Text("Trust score: ${"%.2f".format(item.trustScore)}")
                }
            }
        }
    }
}

/**
 * LearningCard holds no state of its own; all actions go back through the two callbacks, so the
 * parent decides what approve and reject do.
 */
@Composable
private fun LearningCard(item: LearningSubmission, onApprove: () -> Unit, onReject: () -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(item.title, fontWeight = FontWeight.Bold)
            // As in the schedule cards, a missing target agent is labelled GLOBAL.
            Text("Source: ${item.sourceType} • Agent: ${item.targetAgentId ?: "GLOBAL"}", style = MaterialTheme.typography.bodySmall)
            Text("SHA-256: ${item.contentHash}", style = MaterialTheme.typography.labelSmall)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onApprove, modifier = Modifier.weight(1f)) { Text("Approve") }
                OutlinedButton(onClick = onReject, modifier = Modifier.weight(1f)) { Text("Reject") }
            }
        }
    }
}

/**
 * Reads the picked document's bytes, type and display name through the ContentResolver, uploads
 * it as a pending teaching file titled from its name without the extension, and hands that title
 * back through onTitle. Failures reach the snackbar through runAction.
 */
private suspend fun importTeachingFile(context: Context, uri: Uri, viewModel: MainViewModel, onTitle: (String) -> Unit) {
    // onTitle runs only after the upload call returns, so a failed read or upload leaves the title
    // field unchanged.
    viewModel.runAction {
        val (bytes, name, type) = readPicked(context, uri, "document")
        // Only the last extension is removed: "notes.v2.pdf" becomes "notes.v2" and "README" stays
        // "README". ".env" would reduce to an empty string, so ifBlank keeps the full name.
        val title = name.substringBeforeLast('.').ifBlank { name }
        // The original file name and type are sent alongside the shortened title, so the upload
        // receives both the display title and the file's own name.
        viewModel.uploadTeachingFile(title, bytes, name, type)
        onTitle(title)
    }
}
