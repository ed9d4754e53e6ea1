/*
 * Rejects a pending approval by posting its approval nonce and the given reason on the IO
 * dispatcher, and returns the server's JSON reply.
 */
package com.altevel.ai.data

import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun CyberApiClient.reject(item: ApprovalItem, reason: String): JSONObject = withContext(Dispatchers.IO) {
    // A missing nonce throws IllegalStateException before any request is sent.
    val nonce = item.nonce ?: error("Approval challenge is unavailable")
    val path = "/v1/operations/${item.operationId}/reject"
    val body = JSONObject()
        .put("approvalNonce", nonce)
        .put("reason", reason)
    val requestId = UUID.randomUUID().toString()
    authorizedRequest("POST", path, body, requestId)
}
