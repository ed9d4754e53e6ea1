/*
 * Lists the server's pending approvals, one card each, with Approve and Reject wired to the view
 * model. Each card keeps its own reject reason; approving ignores it. After either decision the
 * view model refreshes, so the handled item leaves the list once the server drops it.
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
import com.altevel.ai.data.ApprovalItem

/**
 * The page of operations waiting for the owner's decision.
 */
@Composable
fun ApprovalsScreen(viewModel: MainViewModel) {
    val state by viewModel.state.collectAsState()
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item { Text("Approvals", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold) }
        if (state.approvals.isEmpty()) {
            item { Text("No pending approvals.", color = MaterialTheme.colorScheme.onSurfaceVariant) }
        }
        // Keyed by operationId, so each card's typed reason stays with its item when others are
        // removed.
        items(state.approvals, key = { it.operationId }) { item ->
            ApprovalCard(item, onApprove = { viewModel.approve(item) }, onReject = { viewModel.reject(item, it) })
        }
    }
}

/** One pending operation; a blank reject reason is sent as a default reason. */
@Composable
private fun ApprovalCard(item: ApprovalItem, onApprove: () -> Unit, onReject: (String) -> Unit) {
    // Per card and not cleared after Reject; it lasts as long as the card stays composed.
    var reason by remember { mutableStateOf("") }
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(item.toolId, fontWeight = FontWeight.Bold)
            Text("Requested by: ${item.requestedBy} • Status: ${item.status}", style = MaterialTheme.typography.bodySmall)
            // No expiry line when expiresAt is null.
            item.expiresAt?.let { Text("Expires: $it", style = MaterialTheme.typography.bodySmall) }
            // The raw input JSON, cut to at most six lines so a large input does not stretch the
            // card.
            Text(item.inputJson, style = MaterialTheme.typography.labelSmall, maxLines = 6)
            OutlinedTextField(reason, { reason = it }, label = { Text("Reason for reject") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Approve sends no reason.
                Button(onApprove, modifier = Modifier.weight(1f)) { Text("Approve") }
                // A blank or whitespace-only reason becomes "Rejected by owner"; other text is
                // sent untrimmed.
                OutlinedButton(
                    onClick = { onReject(reason.ifBlank { "Rejected by owner" }) },
                    modifier = Modifier.weight(1f),
                ) { Text("Reject") }
            }
        }
    }
}
