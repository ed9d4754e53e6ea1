/*
 * Builds the app's top-level Compose UI from one MainViewModel state flow. AlteVelApp shows a
 * connecting screen until the state reports paired, then switches to MainShell. MainShell keeps
 * the selected screen in local remembered state and draws a top bar, a bottom navigation bar and
 * the chosen screen. It also collects the same state, so its busy and error fields drive a
 * progress bar and a snackbar laid over whichever screen is shown. screenIcon maps Screen values
 * to navigation icons.
 */
package com.altevel.ai.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Approval
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.School
import androidx.compose.material.icons.filled.Security
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.SmartToy
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Snackbar
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.altevel.ai.MainViewModel
import com.altevel.ai.ui.screens.AgentsScreen
import com.altevel.ai.ui.screens.ApprovalsScreen
import com.altevel.ai.ui.screens.ChatScreen
import com.altevel.ai.ui.screens.ConnectingScreen
import com.altevel.ai.ui.screens.DashboardScreen
import com.altevel.ai.ui.screens.LearningScreen
import com.altevel.ai.ui.screens.ScannerScreen
import com.altevel.ai.ui.screens.SettingsScreen
import com.altevel.ai.ui.theme.AlteVelTheme

@Composable
fun AlteVelApp(viewModel: MainViewModel) {
    val state by viewModel.state.collectAsState()
    AlteVelTheme {
        Surface(modifier = Modifier.fillMaxSize()) {
            // Until pairing succeeds, the retry button calls autoPair, and busy and error are
            // passed through so the connecting screen can show progress and the failure.
            if (!state.paired) {
                ConnectingScreen(busy = state.busy, error = state.error, onRetry = viewModel::autoPair)
            } else {
                MainShell(viewModel)
            }
        }
    }
}

@Composable
private fun MainShell(viewModel: MainViewModel) {
    val state by viewModel.state.collectAsState()
    // The selected screen lives only in remember, not in the view model, so it starts at DASHBOARD
    // again whenever MainShell re-enters composition, for example after paired goes false and back
    // to true.
    var screen by remember { mutableStateOf(Screen.DASHBOARD) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text("Cyber Defense AI", fontWeight = FontWeight.Bold)
                        // connectionNote is an optional subtitle; when it is null, only the title
                        // is drawn.
                        state.connectionNote?.let { Text(it, style = MaterialTheme.typography.labelSmall) }
                    }
                },
                actions = {
                    IconButton(onClick = { viewModel.refreshAll() }) {
                        Icon(Icons.Default.Refresh, contentDescription = "Refresh")
                    }
                },
            )
        },
        bottomBar = {
            NavigationBar {
                // SETTINGS is left out of the bar, so it can only be reached through the dashboard
                // callback, and while it is open no bar item shows as selected.
                listOf(
                    Screen.DASHBOARD, Screen.CHAT, Screen.APPROVALS,
                    Screen.AGENTS, Screen.LEARNING, Screen.SCANNER,
                ).forEach { s ->
                    NavigationBarItem(
                        selected = screen == s,
                        onClick = {
                            screen = s
                            if (s == Screen.CHAT) viewModel.refreshMessages()
                        },
                        icon = { Icon(screenIcon(s), s.label) },
                        label = { Text(s.label) },
                    )
                }
            }
        },
    ) { pad ->
        Box(modifier = Modifier.padding(pad).fillMaxSize()) {
            when (screen) {
                // The trailing lambda lets the dashboard switch this shell to the settings screen.
                Screen.DASHBOARD -> DashboardScreen(viewModel) { screen = Screen.SETTINGS }
                Screen.CHAT -> ChatScreen(viewModel)
                Screen.APPROVALS -> ApprovalsScreen(viewModel)
                Screen.AGENTS -> AgentsScreen(viewModel)
                Screen.LEARNING -> LearningScreen(viewModel)
                Screen.SCANNER -> ScannerScreen()
                Screen.SETTINGS -> SettingsScreen(viewModel)
            }

            // Drawn after the screen content in the same Box, so the bar overlays the top edge of
            // the content instead of pushing it down.
            if (state.busy) {
                LinearProgressIndicator(
                    modifier = Modifier.fillMaxWidth().align(Alignment.TopCenter)
                )
            }
            // This is a plain Snackbar rather than a SnackbarHost, so it never times out. It stays
            // for as long as state.error is non-null, and its OK button calls clearError.
            state.error?.let { err ->
                Snackbar(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(12.dp),
                    action = {
                        TextButton(onClick = viewModel::clearError) { Text("OK") }
                    },
                ) { Text(err) }
            }
        }
    }
}

/**
 * As a when expression over Screen, this has to cover every value, so a new Screen value needs an
 * icon branch here before the code compiles.
 */
private fun screenIcon(screen: Screen): ImageVector = when (screen) {
    Screen.DASHBOARD -> Icons.Default.Dashboard
    Screen.CHAT -> Icons.Default.Chat
    Screen.APPROVALS -> Icons.Default.Approval
    Screen.AGENTS -> Icons.Default.SmartToy
    Screen.LEARNING -> Icons.Default.School
    Screen.SCANNER -> Icons.Default.Security
    Screen.SETTINGS -> Icons.Default.Settings
}
