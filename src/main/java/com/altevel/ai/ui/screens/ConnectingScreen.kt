/*
 * A stateless pairing screen: the caller passes busy and error from the view model state and a
 * retry callback. While busy it shows progress and disables Retry, so a second pairing attempt
 * cannot start from here during the first.
 */
package com.altevel.ai.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Shown until pairing succeeds: progress while busy, the last error, and Retry. */
@Composable
fun ConnectingScreen(busy: Boolean, error: String?, onRetry: () -> Unit) {
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("Cyber Defense AI", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        // The status line depends only on busy, so an idle screen with no error still reads Not
        // connected.
        Text(if (busy) "Pairing with the server…" else "Not connected to the server.")
        if (busy) CircularProgressIndicator()
        // The last error stays until something clears it; autoPair clears it when it starts.
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        Button(onClick = onRetry, enabled = !busy, modifier = Modifier.fillMaxWidth()) { Text("Retry") }
    }
}
