/*
 * Checks an image locally, then uploads it as a multipart agent message and returns the agentRunId
 * the server assigns. The text fields and the image bytes both go through authorizedMultipart.
 */
package com.altevel.ai.data

import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun CyberApiClient.sendImage(
    bytes: ByteArray,
    mimeType: String,
    conversationId: String,
    caption: String,
    targetAgentId: String?,
    skillId: String?,
    filename: String,
): String = withContext(Dispatchers.IO) {
    // Each check throws IllegalArgumentException before any network call. The mime type is
    // lowercased before it is looked up in IMAGE_MIME_TYPES.
    require(bytes.isNotEmpty()) { "Image is empty" }
    require(bytes.size <= CyberApiClient.MAX_UPLOAD_BYTES) { "Image exceeds 6 MiB" }
    require(mimeType.lowercase() in CyberApiClient.IMAGE_MIME_TYPES) { "Unsupported image type" }
    val fields = linkedMapOf<String, Any?>(
        "conversationId" to conversationId,
        "clientMessageId" to UUID.randomUUID().toString(),
        "caption" to caption.ifBlank { "Analyze this image defensively." },
        "targetAgentId" to targetAgentId,
        "skillId" to skillId,
    )
    val requestId = UUID.randomUUID().toString()
    val response = authorizedMultipart(
        "/v1/agent/messages/image",
        fields,
        "image",
        filename,
        mimeType,
        bytes,
        requestId,
    )
    // getString throws JSONException if the reply has no agentRunId.
    response.getString("agentRunId")
}
