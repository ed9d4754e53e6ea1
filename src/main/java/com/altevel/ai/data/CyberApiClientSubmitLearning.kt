/*
 * Posts an owner's text learning submission as JSON and returns the server's reply.
 */
package com.altevel.ai.data

import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun CyberApiClient.submitLearning(
    title: String,
    content: String,
    targetAgentId: String?,
): JSONObject = withContext(Dispatchers.IO) {
    val body = JSONObject()
        .put("title", title)
        .put("content", content)
        .put("sourceType", "OWNER_TEXT")
    // A null or blank target is omitted from the body.
    if (!targetAgentId.isNullOrBlank()) body.put("targetAgentId", targetAgentId)
    val requestId = UUID.randomUUID().toString()
    authorizedRequest("POST", "/v1/learning/submissions", body, requestId)
}
