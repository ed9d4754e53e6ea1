/*
 * Renders the settings page as one scrolling column of two cards. The Telegram card shows the
 * loaded status and sends a test message through the view model; the Session card rotates the
 * token or logs out. The test message text lives only in this composable.
 */
package com.altevel.ai.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.altevel.ai.MainViewModel

/** Telegram status and test, token rotation and logout. The client has no mode call, so none is offered. */
@Composable
fun SettingsScreen(viewModel: MainViewModel) {
    val state by viewModel.state.collectAsState()
    var message by remember { mutableStateOf("") }
    // verticalScroll comes before padding, so the padding scrolls with the content.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Settings", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Telegram", fontWeight = FontWeight.Bold)
                // A null status means it has not been loaded from the server yet.
                val telegram = state.telegram
                Text(
                    if (telegram == null) "Status unknown"
                    else "${if (telegram.configured) "Configured" else "Not configured"} • Recent events: ${telegram.recentEvents}"
                )
                OutlinedTextField(message, { message = it }, label = { Text("Test message") }, modifier = Modifier.fillMaxWidth())
                // Disabled while any action runs or the message is blank; the text is kept after
                // sending.
                Button(
                    onClick = { viewModel.telegramTest(message) },
                    enabled = message.isNotBlank() && !state.busy,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Send test message") }
            }
        }
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Session", fontWeight = FontWeight.Bold)
                // Rotate waits for running actions to finish; Logout, below, stays enabled even
                // while busy.
                OutlinedButton(onClick = viewModel::rotateToken, enabled = !state.busy, modifier = Modifier.fillMaxWidth()) { Text("Rotate Token") }
                Button(onClick = viewModel::logout, modifier = Modifier.fillMaxWidth()) { Text("Logout") }
            }
        }
    }
}
