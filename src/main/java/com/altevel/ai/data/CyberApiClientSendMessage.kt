/*
 * Posts a text message to the agent as JSON on the IO dispatcher and returns the agentRunId from
 * the reply.
 */
package com.altevel.ai.data

import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun CyberApiClient.sendMessage(
    text: String,
    conversationId: String,
    targetAgentId: String?,
    skillId: String?,
): String = withContext(Dispatchers.IO) {
    val message = JSONObject().put("type", "text").put("content", text)
    val body = JSONObject()
        .put("conversationId", conversationId)
        .put("clientMessageId", UUID.randomUUID().toString())
        .put("message", message)
    // Null or blank target and skill ids are left out of the body, while sendImage passes them to
    // its multipart fields as given.
    if (!targetAgentId.isNullOrBlank()) body.put("targetAgentId", targetAgentId)
    if (!skillId.isNullOrBlank()) body.put("skillId", skillId)
    val requestId = UUID.randomUUID().toString()
    val response = authorizedRequest("POST", "/v1/agent/messages", body, requestId)
    // getString throws JSONException if agentRunId is absent.
    response.getString("agentRunId")
}
