/*
 * Engages or disengages the admin kill switch by posting to one of two paths, and returns the
 * server's JSON reply.
 */
package com.altevel.ai.data

import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun CyberApiClient.setKillSwitch(
    engaged: Boolean,
    reason: String,
    expectedVersion: Long,
): JSONObject = withContext(Dispatchers.IO) {
    // true picks the engage path and false the disengage path. Both paths get the same body.
    val path = if (engaged) {
        "/v1/admin/kill-switch/engage"
    } else {
        "/v1/admin/kill-switch/disengage"
    }
    val body = JSONObject()
        .put("reason", reason)
        .put("expectedVersion", expectedVersion)
    val requestId = UUID.randomUUID().toString()
    authorizedRequest("POST", path, body, requestId)
}
