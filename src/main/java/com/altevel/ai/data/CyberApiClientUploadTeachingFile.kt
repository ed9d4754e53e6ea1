/*
 * Checks a teaching file locally, then uploads it with its title as multipart to the learning
 * files endpoint and returns the server's JSON reply.
 */
package com.altevel.ai.data

import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun CyberApiClient.uploadTeachingFile(
    title: String,
    bytes: ByteArray,
    targetAgentId: String?,
    filename: String,
    mimeType: String,
): JSONObject = withContext(Dispatchers.IO) {
    // These checks throw IllegalArgumentException before any upload. Unlike sendImage, the mime
    // type is not checked.
    require(title.isNotBlank()) { "Teaching title is required" }
    require(bytes.isNotEmpty()) { "Teaching file is empty" }
    require(bytes.size <= CyberApiClient.MAX_UPLOAD_BYTES) { "Teaching file exceeds 6 MiB" }
    val fields = linkedMapOf<String, Any?>(
        "title" to title.trim(),
        "targetAgentId" to targetAgentId,
    )
    // A new request id is drawn on each call and handed to authorizedMultipart.
    val requestId = UUID.randomUUID().toString()
    authorizedMultipart(
        "/v1/learning/files",
        fields,
        "teachingFile",
        filename,
        mimeType,
        bytes,
        requestId,
    )
}
