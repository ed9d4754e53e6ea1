package com.altevel.ai.data

import java.net.URLEncoder
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun CyberApiClient.approve(item: ApprovalItem): JSONObject = withContext(Dispatchers.IO) {
    // A missing nonce fails here, before any request is made.
    val nonce = item.nonce ?: throw IllegalStateException("Approval challenge is unavailable")
    authorizedRequest(
        method = "POST",
        path = "/v1/operations/${item.operationId}/approve",
        body = JSONObject().put("approvalNonce", nonce),
        idempotencyKey = UUID.randomUUID().toString(),
    )
}

suspend fun CyberApiClient.authorizeRetry(
    operation: OperationDetail,
    ownerOverride: Boolean,
): JSONObject = withContext(Dispatchers.IO) {
    // Retry is only possible against a known prior attempt; without one this throws before any
    // request is sent.
    val previousAttemptId = operation.currentExecutionAttemptId
        ?: throw IllegalStateException("Previous execution attempt is unavailable")
    val mode = if (ownerOverride) "OWNER_OVERRIDE_RETRY" else "SAFE_RETRY"
    val reason = if (ownerOverride) {
        "OWNER explicitly authorizes retry despite UNKNOWN prior outcome and acknowledges duplicate risk"
    } else {
        "OWNER authorizes safe retry after reconciliation proved NOT_APPLIED"
    }
    authorizedRequest(
        method = "POST",
        path = "/v1/admin/operations/${operation.id}/authorize-retry",
        body = JSONObject()
            .put("previousExecutionAttemptId", previousAttemptId)
            .put("mode", mode)
            .put("acknowledgeDuplicateRisk", ownerOverride)
            .put("reason", reason),
        idempotencyKey = UUID.randomUUID().toString(),
    )
}

suspend fun CyberApiClient.createResearch(topic: String, targetAgentId: String?): JSONObject = withContext(Dispatchers.IO) {
    authorizedRequest(
        method = "POST",
        path = "/v1/research/jobs",
        body = JSONObject().put("topic", topic).apply {
            if (!targetAgentId.isNullOrBlank()) put("targetAgentId", targetAgentId)
        },
        idempotencyKey = UUID.randomUUID().toString(),
    )
}

suspend fun CyberApiClient.createResearchSchedule(
    topic: String,
    trainAll: Boolean,
    intervalHours: Int,
    targetAgentId: String?,
): JSONObject = withContext(Dispatchers.IO) {
    authorizedRequest(
        method = "POST",
        path = "/v1/research/schedules",
        body = JSONObject()
            .put("topic", topic)
            .put("trainAllAgents", trainAll)
            .put("intervalHours", intervalHours)
            .apply { if (!trainAll && !targetAgentId.isNullOrBlank()) put("targetAgentId", targetAgentId) },
        idempotencyKey = UUID.randomUUID().toString(),
    )
}

suspend fun CyberApiClient.knowledge(agentId: String?): List<KnowledgeItem> = withContext(Dispatchers.IO) {
    // A null or blank agentId means no filter; otherwise it is URL-encoded into the query.
    val path = if (agentId.isNullOrBlank()) "/v1/knowledge" else "/v1/knowledge?agentId=${URLEncoder.encode(agentId, "UTF-8")}"
    val items = authorizedRequest(method = "GET", path = path).getJSONArray("knowledge")
    buildList {
        for (i in 0 until items.length()) {
            val item = items.getJSONObject(i)
            add(
                KnowledgeItem(
                    knowledgeId = item.getString("knowledge_id"),
                    version = item.getInt("version"),
                    agentScope = item.optStringOrNull("agent_scope"),
                    title = item.getString("title"),
                    sourceType = item.getString("source_type"),
                    contentHash = item.getString("content_hash"),
                    contentPreview = item.optString("content_preview"),
                    approvedAt = item.getString("approved_at"),
                ),
            )
        }
    }
}

suspend fun CyberApiClient.pair(
    serverUrl: String,
    pairingSecret: String,
    deviceName: String,
): SessionTokens = withContext(Dispatchers.IO) {
    require(serverUrl.startsWith("https://")) { "Server URL must use HTTPS" }
    // The URL is stored before pairing, so it stays saved even if the request below fails.
    store.saveBaseUrl(serverUrl)
    val body = JSONObject()
        .put("pairingSecret", pairingSecret)
        .put("deviceName", deviceName)
    // Pairing runs before any session exists, so the request is sent unauthorized.
    val response = request("POST", "/v1/auth/pair", body, false, UUID.randomUUID().toString())
    val tokens = SessionTokens(
        deviceId = response.getString("deviceId"),
        accessToken = response.getString("accessToken"),
        refreshToken = response.getString("refreshToken"),
        refreshTokenExpiresAt = response.getString("refreshTokenExpiresAt"),
    )
    // Tokens are saved only after all four fields parse.
    store.saveTokens(tokens)
    tokens
}
