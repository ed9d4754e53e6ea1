/*
 * Wraps the server's HTTP API as suspend functions that switch to the IO dispatcher, build a JSON
 * or multipart body, and go through authorizedRequest or authorizedMultipart. Those two call
 * request or multipartRequest, which resolve the base URL and access token from SecureTokenStore
 * and parse replies with readJsonResponse. Any non-2xx reply becomes an ApiException. A 401 with
 * code ACCESS_TOKEN_EXPIRED triggers one refreshTokens call under refreshLock, then the same
 * request is sent once more. Pairing is unauthorized and saves the tokens that every later
 * authorized call reads. State-changing calls send an Idempotency-Key, while GETs send none.
 */
package com.altevel.ai.data

import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Approves a pending operation by echoing the approvalNonce that pendingApprovals read from the
 * server. A new UUID is used as the Idempotency-Key on each call, so two calls for the same item
 * count as two distinct requests.
 */
suspend fun CyberApiClient.approve(item: ApprovalItem): JSONObject = withContext(Dispatchers.IO) {
    // pendingApprovals maps a missing approvalNonce to null, and such an item fails here before
    // any network traffic.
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

/**
 * Builds the schedule body with topic, trainAllAgents and intervalHours. targetAgentId is added
 * only when trainAll is false and the id is not blank, so a schedule that trains all agents never
 * names one.
 */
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

/**
 * Lists approved knowledge entries. A null or blank agentId asks for all of them, and any other
 * value filters by agent.
 */
suspend fun CyberApiClient.knowledge(agentId: String?): List<KnowledgeItem> = withContext(Dispatchers.IO) {
    // The id is form-encoded before it goes into the query, so "a b" is sent as "a+b" and
    // characters like & cannot split the query string.
    val path = if (agentId.isNullOrBlank()) "/v1/knowledge" else "/v1/knowledge?agentId=${URLEncoder.encode(agentId, "UTF-8")}"
    val items = authorizedRequest(method = "GET", path = path).getJSONArray("knowledge")
    buildList {
        for (i in 0 until items.length()) {
            // The get* calls throw JSONException when a required field is missing. agent_scope may
            // be absent, giving null, and content_preview falls back to "" through optString.
            val item = items.getJSONObject(i)
            // The server's "confidence" field is stored as trustScore.
            add(
                KnowledgeItem(
                    id = item.getString("knowledge_id"),
                    version = item.getInt("version"),
                    agentScope = item.optStringOrNull("agent_scope"),
                    title = item.getString("title"),
                    sourceType = item.getString("source_type"),
                    contentHash = item.getString("content_hash"),
                    contentPreview = item.optString("content_preview"),
                    approvedAt = item.getString("approved_at"),
                    trustScore = item.getDouble("confidence"),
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
        refreshExpiresAt = response.getString("refreshTokenExpiresAt"),
    )
    store.saveTokens(tokens)
    tokens
}

/**
 * Does the work behind the member pair. It checks that the trimmed URL uses HTTPS, posts the
 * pairing secret and device name without a bearer token, and persists the returned session tokens
 * before returning them.
 */
private fun pairRequest(serverUrl: String, client: CyberApiClient, pairingSecret: String, deviceName: String): SessionTokens {
    val base = serverUrl.trim().removeSuffix("/")
    require(base.startsWith("https://")) { "Server URL must be HTTPS" }
    val requestId = UUID.randomUUID().toString()
    // auth = false because no access token exists yet. The body also carries fixed protocolVersion
    // and appVersion values. A new UUID serves as the Idempotency-Key.
    val json = client.request(
        method = "POST",
        path = "/v1/auth/pair",
        body = JSONObject()
            .put("protocolVersion", "1.0")
            .put("pairingSecret", pairingSecret)
            .put("deviceName", deviceName)
            .put("appVersion", "1"),
        auth = false,
        idempotencyKey = requestId
    )
    // Throws JSONException if any of the four token fields is missing. In that case nothing is
    // saved.
    val tokenResponse = sessionFromJson(json)
    client.store.saveTokens(tokenResponse)
    return tokenResponse
}

/**
 * Posts a text message to a conversation and returns the server's operationId, which the caller
 * can pass to operation() to follow its progress.
 */
private suspend fun sendMessageRequest(text: String, conversationId: String, targetAgentId: String, skillId: String?, client: CyberApiClient): String {
    val requestId = UUID.randomUUID().toString()
    // The same UUID is sent as clientRequestId in the body and as the Idempotency-Key header.
    // metadata.skillId is added only when skillId is non-null, so an empty string is still sent.
    val json = client.authorizedRequest(
        method = "POST",
        path = "/v1/conversations/$conversationId/messages",
        body = JSONObject()
            .put("content", text)
            .put("contentType", "text/plain")
            .put("clientRequestId", requestId)
            .put("targetAgentId", targetAgentId)
            .apply { if (skillId != null) put("metadata", JSONObject().put("skillId", skillId)) },
        idempotencyKey = requestId
    )
    // A reply without operationId throws JSONException even on HTTP success.
    return json.getString("operationId")
}

/**
 * Uploads one image to a conversation as multipart and returns the operationId of the work it
 * starts.
 */
private suspend fun sendImageRequest(bytes: ByteArray, mimeType: String, conversationId: String, caption: String, targetAgentId: String, skillId: String, client: CyberApiClient, filename: String): String {
    // Both checks throw IllegalArgumentException before any connection is opened. Only JPEG, PNG
    // and WebP are accepted, and the 6 MiB size cap is enforced later in multipartRequest.
    require(mimeType in CyberApiClient.IMAGE_MIME_TYPES) { "Unsupported image type" }
    require(bytes.isNotEmpty()) { "Image is empty" }
    val requestId = UUID.randomUUID().toString()
    // Blank caption, targetAgentId or skillId values are left out of the form rather than sent
    // empty. clientRequestId matches the Idempotency-Key.
    val fields = mutableMapOf("clientRequestId" to requestId)
    if (caption.isNotBlank()) fields["caption"] = caption
    if (targetAgentId.isNotBlank()) fields["targetAgentId"] = targetAgentId
    if (skillId.isNotBlank()) fields["skillId"] = skillId
    val json = client.authorizedMultipart(
        path = "/v1/conversations/$conversationId/images",
        fields = fields,
        fileField = "image",
        filename = filename,
        mimeType = mimeType,
        bytes = bytes,
        idempotencyKey = requestId
    )
    return json.getString("operationId")
}

/**
 * Sends a teaching file as multipart. A null targetAgentId becomes an empty string, so the
 * targetAgentId form field is always present, unlike the blank-skipping done for images.
 */
private suspend fun uploadTeachingFileRequest(title: String, bytes: ByteArray, targetAgentId: String?, client: CyberApiClient, filename: String, mimeType: String): JSONObject =
    client.authorizedMultipart(
        path = "/v1/learning/uploads",
        fields = mapOf(
            "title" to title,
            "targetAgentId" to (targetAgentId ?: "")
        ),
        fileField = "file",
        filename = filename,
        mimeType = mimeType,
        bytes = bytes,
        idempotencyKey = UUID.randomUUID().toString()
    )

/**
 * Asks the server to allow another execution of the operation. For example, ownerOverride = true
 * sends the reason "Android app explicit OWNER override retry authorization" with
 * ownerManualOverride = true, and false sends the "safe reconciliation" wording.
 */
private suspend fun authorizeRetryRequest(operation: OperationDetail, ownerOverride: Boolean, client: CyberApiClient): JSONObject {
    val requestId = UUID.randomUUID().toString()
    return client.authorizedRequest("POST", "/v1/operations/${operation.id}/authorize-retry",
        JSONObject()
            .put("reason", "Android app explicit ${if (ownerOverride) "OWNER override" else "safe reconciliation"} retry authorization")
            .put("ownerManualOverride", ownerOverride),
        requestId)
}

/**
 * Submits text for learning. A null targetAgentId is written as an explicit JSON null, so the key
 * is always present in the body.
 */
private suspend fun submitLearningRequest(title: String, content: String, targetAgentId: String?, client: CyberApiClient): JSONObject =
    client.authorizedRequest("POST", "/v1/learning/submissions", JSONObject()
        .put("title", title)
        .put("content", content)
        .put("targetAgentId", targetAgentId ?: JSONObject.NULL),
        UUID.randomUUID().toString())

/**
 * Starts a research job. As in submitLearningRequest, a null target becomes JSON null instead of
 * an omitted key.
 */
private suspend fun createResearchRequest(topic: String, targetAgentId: String?, client: CyberApiClient): JSONObject =
    client.authorizedRequest("POST", "/v1/research/jobs", JSONObject()
        .put("topic", topic)
        .put("targetAgentId", targetAgentId ?: JSONObject.NULL),
        UUID.randomUUID().toString())

/**
 * Unlike the extension createResearchSchedule, this keeps targetAgentId in the body whatever
 * trainAll is. A null target is sent as JSON null.
 */
private suspend fun createResearchScheduleRequest(topic: String, trainAll: Boolean, intervalHours: Int, targetAgentId: String?, client: CyberApiClient): JSONObject =
    client.authorizedRequest("POST", "/v1/research/schedules", JSONObject()
        .put("topic", topic)
        .put("trainAllAgents", trainAll)
        .put("targetAgentId", targetAgentId ?: JSONObject.NULL)
        .put("intervalHours", intervalHours),
        UUID.randomUUID().toString())

/**
 * Arguments are positional, so their order must match SessionTokens' constructor: deviceId,
 * accessToken, refreshToken, refreshExpiresAt.
 */
private fun sessionFromJson(json: JSONObject) = SessionTokens(
    json.getString("deviceId"),
    json.getString("accessToken"),
    json.getString("refreshToken"),
    json.getString("refreshTokenExpiresAt")
)

// Each source of a research job; a missing "sources" array gives an empty list.
private fun researchSources(arr: JSONArray) = (0 until arr.length()).map { arr.getJSONObject(it) }.map {
    // Missing fields do not throw. A missing index becomes 0 and missing strings become "".
    ResearchSource(it.optInt("index"), it.optString("title"), it.optString("status"), it.optString("url"))
}

/**
 * Every call resolves the base URL and tokens from store at request time, so a token saved by a
 * refresh is used by the next request.
 */
class CyberApiClient(internal val store: SecureTokenStore) {
    /**
     * Serializes refreshTokens within this instance, so concurrent expiry handlers run their
     * refreshes one after another.
     */
    private val refreshLock = ReentrantLock()
    private fun baseUrl(): String =
        (store.baseUrl()?.takeIf { it.startsWith("https://") } ?: error("HTTPS server URL is not configured"))

    suspend fun pair(serverUrl: String, pairingSecret: String, deviceName: String): SessionTokens = withContext(Dispatchers.IO) {
        pairRequest(serverUrl, this@CyberApiClient, pairingSecret, deviceName)
    }

    suspend fun status(): ControlStatus = withContext(Dispatchers.IO) {
        val json = authorizedRequest("GET", "/v1/status")
        val cp = json.getJSONObject("controlPlane")
        // The three control flags and version are required. pendingApprovals and registeredTools
        // fall back to 0 and agents to 9 when absent.
        ControlStatus(cp.getBoolean("killSwitchEngaged"), cp.getBoolean("toolsEnabled"),
            cp.getBoolean("networkEnabled"), cp.getLong("version"), json.optInt("pendingApprovals"), json.optInt("agents", 9), json.optInt("registeredTools"))
    }

    /**
     * Returns the operationId created for the message.
     */
    suspend fun sendMessage(conversationId: String, text: String, targetAgentId: String, skillId: String? = null): String = withContext(Dispatchers.IO) {
        sendMessageRequest(text, conversationId, targetAgentId, skillId, this@CyberApiClient)
    }

    /**
     * The parameters are reordered for sendImageRequest, which performs the MIME and emptiness
     * checks.
     */
    suspend fun sendImage(conversationId: String, caption: String, targetAgentId: String, skillId: String, filename: String, mimeType: String, bytes: ByteArray): String = withContext(Dispatchers.IO) {
        sendImageRequest(bytes, mimeType, conversationId, caption, targetAgentId, skillId, this@CyberApiClient, filename)
    }

    suspend fun uploadTeachingFile(title: String, targetAgentId: String?, filename: String, mimeType: String, bytes: ByteArray): JSONObject = withContext(Dispatchers.IO) {
        uploadTeachingFileRequest(title, bytes, targetAgentId, this@CyberApiClient, filename, mimeType)
    }

    /**
     * Fetches one agent run. A missing operations array yields an empty id list. The result object
     * is passed on as raw JSON text and the error as just its code, and both are null when absent.
     */
    suspend fun getAgentRun(id: String): AgentRun = withContext(Dispatchers.IO) {
        val json = authorizedRequest("GET", "/v1/agent-runs/$id")
        val result = json.optJSONObject("result")
        val error = json.optJSONObject("error")
        val operations = json.optJSONArray("operations") ?: JSONArray()
        val ids = mutableListOf<String>()
        for (i in 0 until operations.length()) ids.add(operations.getJSONObject(i).getString("operationId"))
        AgentRun(id, json.getString("status"), json.optStringOrNull("activeOperationId"), ids, result?.toString(), error?.optString("code"))
    }

    /**
     * Flattens the nested tool, approval, execution, verification and reconciliation objects into
     * OperationDetail. Each of these objects is required.
     */
    suspend fun operation(id: String): OperationDetail = withContext(Dispatchers.IO) {
        val json = authorizedRequest("GET", "/v1/operations/$id")
        val execution = json.getJSONObject("execution")
        // currentExecutionAttemptId and deadlineAt may be null, for example before any execution
        // has started.
        OperationDetail(json.getString("operationId"), json.getJSONObject("tool").getString("toolId"),
            json.getJSONObject("approval").getString("status"), execution.getString("status"),
            json.getJSONObject("verification").getString("status"), json.getJSONObject("reconciliation").getString("status"),
            execution.optStringOrNull("currentExecutionAttemptId"), execution.optStringOrNull("deadlineAt"))
    }

    /**
     * Sends the caller's reason to the admin terminate endpoint under a new Idempotency-Key.
     */
    suspend fun terminateOperation(operationId: String, reason: String): JSONObject = withContext(Dispatchers.IO) {
        authorizedRequest("POST", "/v1/admin/operations/$operationId/terminate",
            JSONObject().put("reason", reason), UUID.randomUUID().toString())
    }

    suspend fun authorizeRetry(operation: OperationDetail, ownerOverride: Boolean): JSONObject = withContext(Dispatchers.IO) {
        authorizeRetryRequest(operation, ownerOverride, this@CyberApiClient)
    }

    /**
     * Returns the messages in the server's order. operationId is read from each message's optional
     * metadata and is null when metadata or the key is absent.
     */
    suspend fun conversationMessages(conversationId: String): List<ChatMessage> = withContext(Dispatchers.IO) {
        val json = authorizedRequest("GET", "/v1/conversations/$conversationId/messages")
        val messages = json.getJSONArray("messages")
        val result = mutableListOf<ChatMessage>()
        for (i in 0 until messages.length()) {
            val item = messages.getJSONObject(i)
            val metadata = item.optJSONObject("metadata")
            result.add(ChatMessage(item.getString("message_id"), item.getString("sender_type"), item.getString("sender_id"),
                item.getString("content_type"), item.getString("content"), item.getString("created_at"),
                metadata?.optStringOrNull("operationId")))
        }
        result
    }

    /**
     * Each approval keeps requestedBy and input as JSON text, with "{}" when input is missing. The
     * nullable nonce is what approve later requires.
     */
    suspend fun pendingApprovals(): List<ApprovalItem> = withContext(Dispatchers.IO) {
        val json = authorizedRequest("GET", "/v1/approvals/pending")
        val arr = json.getJSONArray("approvals")
        val out = mutableListOf<ApprovalItem>()
        for (i in 0 until arr.length()) {
            val item = arr.getJSONObject(i)
            val approval = item.getJSONObject("approval")
            val tool = item.getJSONObject("tool")
            out.add(ApprovalItem(item.getString("operationId"), tool.getString("toolId"), item.getJSONObject("requestedBy").toString(),
                approval.optStringOrNull("approvalNonce"), approval.optStringOrNull("expiresAt"),
                item.optJSONObject("input")?.toString() ?: "{}", approval.getString("status")))
        }
        out
    }

    /**
     * A missing allowed_tools array gives an agent an empty tool list instead of an error.
     */
    suspend fun agents(): List<AgentInfo> = withContext(Dispatchers.IO) {
        val json = authorizedRequest("GET", "/v1/agents")
        val arr = json.getJSONArray("agents")
        val out = mutableListOf<AgentInfo>()
        for (i in 0 until arr.length()) {
            val item = arr.getJSONObject(i)
            val allowed = item.optJSONArray("allowed_tools") ?: JSONArray()
            out.add(AgentInfo(
                item.getString("agent_id"),
                item.getString("display_name"),
                item.getString("mission"),
                item.getBoolean("enabled"),
                (0 until allowed.length()).map { allowed.getString(it) }
            ))
        }
        out
    }
    suspend fun submitLearning(title: String, content: String, targetAgentId: String?): JSONObject = withContext(Dispatchers.IO) {
        submitLearningRequest(title, content, targetAgentId, this@CyberApiClient)
    }
    suspend fun pendingLearning(): List<LearningSubmission> = withContext(Dispatchers.IO) {
        // Maps pending learning submissions. target_agent_id is the only optional field, and every
        // other field throws when missing.
        val json = authorizedRequest("GET", "/v1/learning/pending"); val arr = json.getJSONArray("submissions"); val out = mutableListOf<LearningSubmission>()
        for (i in 0 until arr.length()) { val item = arr.getJSONObject(i); out.add(LearningSubmission(item.getString("submission_id"), item.getString("title"),
            item.getString("source_type"), item.optStringOrNull("target_agent_id"), item.getString("content_hash"), item.getString("created_at"))) }
        out
    }
    /**
     * Records an approve or reject decision with the caller's reason.
     */
    suspend fun decideLearning(id: String, approve: Boolean, reason: String): JSONObject = withContext(Dispatchers.IO) {
        authorizedRequest("POST", "/v1/learning/submissions/${id}/decision", JSONObject().put("approve", approve).put("reason", reason), UUID.randomUUID().toString())
    }
    suspend fun skills(agentId: String): List<AgentSkill> = withContext(Dispatchers.IO) {
        // Lists an agent's skills. All six fields are required.
        val json = authorizedRequest("GET", "/v1/agents/$agentId/skills"); val arr = json.getJSONArray("skills"); val out = mutableListOf<AgentSkill>()
        for (i in 0 until arr.length()) { val item = arr.getJSONObject(i); out.add(AgentSkill(item.getString("skill_id"), item.getString("agent_id"),
            item.getString("name"), item.getString("description"), item.getString("instructions"), item.getBoolean("enabled"))) }
        out
    }
    /**
     * Creates a skill. The returned JSON is passed through unparsed.
     */
    suspend fun createSkill(agentId: String, name: String, description: String, instructions: String): JSONObject = withContext(Dispatchers.IO) {
        authorizedRequest("POST", "/v1/agents/$agentId/skills", JSONObject().put("name", name).put("description", description)
            .put("instructions", instructions), UUID.randomUUID().toString())
    }
    /**
     * The reason text is fixed, so the server sees the same justification for every toggle. The
     * same holds for the other enable setters.
     */
    suspend fun setSkillEnabled(agentId: String, skillId: String, enabled: Boolean): JSONObject = withContext(Dispatchers.IO) {
        authorizedRequest("POST", "/v1/agents/$agentId/skills/$skillId/enabled", JSONObject().put("enabled", enabled)
            .put("reason", "OWNER changed agent skill state"), UUID.randomUUID().toString())
    }
    suspend fun setAgentEnabled(agentId: String, enabled: Boolean): JSONObject = withContext(Dispatchers.IO) {
        authorizedRequest("POST", "/v1/agents/$agentId/enabled", JSONObject().put("enabled", enabled)
            .put("reason", "OWNER changed agent state"), UUID.randomUUID().toString())
    }
    /**
     * Lists registered tools with their state_changing, network_required and enabled flags. Each
     * flag is required.
     */
    suspend fun tools(): List<ToolInfo> = withContext(Dispatchers.IO) {
        val json = authorizedRequest("GET", "/v1/tools"); val arr = json.getJSONArray("tools"); val out = mutableListOf<ToolInfo>()
        for (i in 0 until arr.length()) { val item = arr.getJSONObject(i); out.add(ToolInfo(item.getString("tool_id"), item.getString("description"),
            item.getBoolean("state_changing"), item.getBoolean("network_required"), item.getBoolean("enabled"))) }
        out
    }
    suspend fun setToolEnabled(toolId: String, enabled: Boolean): JSONObject = withContext(Dispatchers.IO) {
        authorizedRequest("POST", "/v1/tools/$toolId/enabled", JSONObject().put("enabled", enabled).put("reason", "OWNER changed tool state"), UUID.randomUUID().toString())
    }
    /**
     * Starts research on one topic for all agents.
     */
    suspend fun trainAllAgents(topic: String): JSONObject = withContext(Dispatchers.IO) {
        authorizedRequest("POST", "/v1/research/train-all", JSONObject().put("topic", topic), UUID.randomUUID().toString())
    }
    suspend fun createResearch(topic: String, targetAgentId: String?): JSONObject = withContext(Dispatchers.IO) {
        createResearchRequest(topic, targetAgentId, this@CyberApiClient)
    }
    /**
     * The helper takes trainAll and intervalHours before targetAgentId, so the arguments are
     * passed in a different order than this method declares them.
     */
    suspend fun createResearchSchedule(topic: String, targetAgentId: String?, trainAll: Boolean, intervalHours: Int): JSONObject = withContext(Dispatchers.IO) {
        createResearchScheduleRequest(topic, trainAll, intervalHours, targetAgentId, this@CyberApiClient)
    }
    suspend fun researchSchedules(): List<ResearchSchedule> = withContext(Dispatchers.IO) {
        val json = authorizedRequest("GET", "/v1/research/schedules"); val arr = json.getJSONArray("schedules"); val out = mutableListOf<ResearchSchedule>()
        // A schedule that has never run has a null last_run_at, while next_run_at is required.
        for (i in 0 until arr.length()) { val item = arr.getJSONObject(i); out.add(ResearchSchedule(item.getString("schedule_id"), item.optStringOrNull("target_agent_id"),
            item.getString("topic"), item.getBoolean("train_all_agents"), item.getInt("interval_hours"), item.getBoolean("enabled"),
            item.getString("next_run_at"), item.optStringOrNull("last_run_at"))) }
        out
    }
    suspend fun setResearchScheduleEnabled(scheduleId: String, enabled: Boolean): JSONObject = withContext(Dispatchers.IO) {
        authorizedRequest("POST", "/v1/research/schedules/$scheduleId/enabled", JSONObject().put("enabled", enabled)
            .put("reason", "OWNER changed continuous research schedule"), UUID.randomUUID().toString())
    }
    suspend fun runResearchScheduleNow(scheduleId: String): JSONObject = withContext(Dispatchers.IO) {
        authorizedRequest("POST", "/v1/research/schedules/$scheduleId/run", JSONObject()
            .put("reason", "OWNER ran continuous research schedule now"), UUID.randomUUID().toString())
    }
    /**
     * DELETE with a null body, so request sends no Content-Type and writes no output.
     */
    suspend fun deleteResearchSchedule(scheduleId: String): JSONObject = withContext(Dispatchers.IO) {
        authorizedRequest("DELETE", "/v1/research/schedules/$scheduleId", null, UUID.randomUUID().toString())
    }
    suspend fun researchJobs(): List<ResearchJob> = withContext(Dispatchers.IO) {
        val json = authorizedRequest("GET", "/v1/research/jobs"); val arr = json.getJSONArray("jobs"); val out = mutableListOf<ResearchJob>()
        // A job without a sources array gets an empty JSONArray, so researchSources always
        // receives an array.
        for (i in 0 until arr.length()) { val item = arr.getJSONObject(i); out.add(ResearchJob(item.getString("research_job_id"), item.optStringOrNull("target_agent_id"),
            item.getString("topic"), item.getString("status"), item.optStringOrNull("learning_submission_id"),
            item.optStringOrNull("error_code"), item.getString("created_at"), item.optStringOrNull("search_status"),
            researchSources(item.optJSONArray("sources") ?: JSONArray()))) }
        out
    }
    /**
     * Reports whether notifications are configured and how many entries the required events array
     * holds.
     */
    suspend fun telegramStatus(): TelegramStatus = withContext(Dispatchers.IO) {
        val json = authorizedRequest("GET", "/v1/notifications/telegram/status")
        TelegramStatus(json.getBoolean("configured"), json.getJSONArray("events").length())
    }
    /**
     * Sends a test notification carrying the caller's text.
     */
    suspend fun telegramTest(message: String): JSONObject = withContext(Dispatchers.IO) {
        authorizedRequest("POST", "/v1/notifications/telegram/test", JSONObject().put("message", message), UUID.randomUUID().toString())
    }

    /**
     * Swaps the stored refresh token for a new token pair. Only the access token, refresh token
     * and its expiry change, and deviceId is carried over by copy.
     */
    internal suspend fun refreshTokens() {
        withContext(Dispatchers.IO) {
            refreshLock.withLock {
                // Throws ApiException(401, "INVALID_REFRESH_TOKEN") when nothing is stored.
                // authorizedRequest does not catch this code, so the error reaches the caller.
                val current = store.loadTokens() ?: throw ApiException(401, "INVALID_REFRESH_TOKEN", "No refresh token is stored")
                // The store supplies the Idempotency-Key for this refresh token. The request goes
                // out unauthorized, because the access token is the part that expired.
                val idempotencyKey = store.refreshIdempotencyKey(current.refreshToken)
                val json = request(
                    "POST",
                    "/v1/auth/refresh",
                    JSONObject().put("refreshToken", current.refreshToken),
                    auth = false,
                    idempotencyKey = idempotencyKey
                )
                // The new tokens are saved before the key is cleared. If the request or the save
                // throws, the clear is skipped and the key stays in the store.
                store.saveTokens(current.copy(
                    accessToken = json.getString("accessToken"),
                    refreshToken = json.getString("refreshToken"),
                    refreshExpiresAt = json.getString("refreshTokenExpiresAt")
                ))
                store.clearRefreshIdempotencyKey(idempotencyKey)
            }
        }
    }

    // An expired access token triggers one refresh followed by a single retry.
    internal suspend fun authorizedRequest(
        method: String,
        path: String,
        body: JSONObject? = null,
        idempotencyKey: String? = null
    ): JSONObject {
        // Example: an expired token makes the first call fail with 401 ACCESS_TOKEN_EXPIRED, and
        // the call is then sent again after one refresh. Any other error, including 401 with a
        // different code, is rethrown unchanged.
        return try {
            request(method, path, body, auth = true, idempotencyKey = idempotencyKey)
        } catch (error: ApiException) {
            if (error.status != 401 || error.code != "ACCESS_TOKEN_EXPIRED") throw error
            refreshTokens()
            // The retry sends the same body and Idempotency-Key as the first attempt. If it fails
            // again, that exception propagates without a second refresh.
            request(method, path, body, auth = true, idempotencyKey = idempotencyKey)
        }
    }
    /**
     * Applies the same single refresh-and-retry rule to multipart uploads. The whole form, with a
     * new boundary, is rebuilt on the retry.
     */
    internal suspend fun authorizedMultipart(path: String, fields: Map<String, Any?>, fileField: String, filename: String,
        mimeType: String, bytes: ByteArray, idempotencyKey: String): JSONObject = try {
        multipartRequest(path, fields, fileField, filename, mimeType, bytes, idempotencyKey)
    } catch (error: ApiException) {
        if (error.status != 401 || error.code != "ACCESS_TOKEN_EXPIRED") throw error
        refreshTokens(); multipartRequest(path, fields, fileField, filename, mimeType, bytes, idempotencyKey)
    }

    /**
     * Builds the multipart body in memory, then sends it with a bearer token and Idempotency-Key
     * and parses the reply like request does.
     */
    private fun multipartRequest(path: String, fields: Map<String, Any?>, fileField: String, filename: String,
        mimeType: String, bytes: ByteArray, idempotencyKey: String): JSONObject {
        // The limit covers the file bytes only, not the form fields or boundary lines. 6 * 1024 *
        // 1024 bytes passes, and one byte more throws IllegalArgumentException.
        require(bytes.size <= MAX_UPLOAD_BYTES) { "Upload exceeds 6 MiB" }
        // A random UUID in the boundary keeps it from matching text inside the file or fields.
        val boundary = "AlteVel-${UUID.randomUUID()}"
        val body = ByteArrayOutputStream()
        fun text(value: String) = body.write(value.toByteArray(Charsets.UTF_8))
        // Fields with a null value are skipped. Each remaining field becomes its own part holding
        // the value's string form.
        fields.forEach { (name, value) -> if (value != null) text("--$boundary\r\nContent-Disposition: form-data; name=\"${name.escapeDisposition()}\"\r\n\r\n$value\r\n") }
        text("--$boundary\r\nContent-Disposition: form-data; name=\"${fileField.escapeDisposition()}\"; filename=\"${filename.escapeDisposition()}\"\r\n")
        // The file part ends with CRLF followed by the closing boundary marked with two trailing
        // dashes.
        text("Content-Type: $mimeType\r\n\r\n"); body.write(bytes); text("\r\n--$boundary--\r\n")
        val payload = body.toByteArray()
        val url = URL("${baseUrl()}${path}")
        val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"; connectTimeout = 10_000; readTimeout = 60_000; doOutput = true
            // The exact payload length is declared, so the connection streams it with a
            // Content-Length instead of buffering it again.
            setFixedLengthStreamingMode(payload.size)
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            setRequestProperty("Idempotency-Key", idempotencyKey)
            // With no stored tokens this throws code INVALID_ACCESS_TOKEN, which
            // authorizedMultipart does not retry.
            val token = store.loadTokens()?.accessToken ?: throw ApiException(401, "INVALID_ACCESS_TOKEN", "Not paired")
            setRequestProperty("Authorization", "Bearer $token")
        }
        // disconnect runs in finally whether writing, reading or parsing fails.
        try { conn.outputStream.use { it.write(payload) }; return readJsonResponse(conn) } finally { conn.disconnect() }
    }

    /**
     * Replaces each backslash, quote, CR and LF with an underscore so a name or filename cannot
     * end its quoted header value. For example, a"b.png becomes a_b.png.
     */
    private fun String.escapeDisposition() = replace("\\", "_").replace("\"", "_").replace("\r", "_").replace("\n", "_")

    /**
     * For 2xx replies it returns the parsed object. For any other status it reads the error stream
     * and throws ApiException built from the body's "error" object.
     */
    private fun readJsonResponse(conn: HttpURLConnection): JSONObject {
        val status = conn.responseCode
        // HttpURLConnection gives the body of a failed request on errorStream, which can be null.
        // A null stream yields "".
        val stream = if (status in 200..299) conn.inputStream else conn.errorStream
        val text = stream?.bufferedReader()?.use(BufferedReader::readText).orEmpty()
        // A blank or non-JSON body becomes an empty object, so a successful reply with no body
        // returns {}.
        val json = if (text.isBlank()) JSONObject() else try { JSONObject(text) } catch (_: Exception) { JSONObject() }
        if (status !in 200..299) {
            val error = json.optJSONObject("error")
            // Example: a 503 with no error object throws ApiException(503, "HTTP_503", "Request
            // failed", false). If the object exists but lacks code, optString gives "".
            throw ApiException(status, error?.optString("code") ?: "HTTP_$status", error?.optString("message") ?: "Request failed",
                error?.optBoolean("retryable") ?: false)
        }
        return json
    }

    /**
     * Sends one JSON request. Whether a bearer token and Idempotency-Key are attached depends on
     * auth and idempotencyKey.
     */
    internal fun request(method: String, path: String, body: JSONObject?, auth: Boolean, idempotencyKey: String?): JSONObject {
        val url = URL("${baseUrl()}${path}")
        val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 10_000
            readTimeout = 60_000
            setRequestProperty("Accept", "application/json")
            // Missing tokens throw ApiException(401, "INVALID_ACCESS_TOKEN"). authorizedRequest
            // does not refresh on this code.
            if (auth) {
                val token = store.loadTokens()?.accessToken ?: throw ApiException(401, "INVALID_ACCESS_TOKEN", "Not paired")
                setRequestProperty("Authorization", "Bearer $token")
            }
            // Keys come from the callers. Refresh uses the one held by the store, and most other
            // writes use a new UUID.
            if (idempotencyKey != null) setRequestProperty("Idempotency-Key", idempotencyKey)
            // Opening outputStream connects and sends the request headers, so every header must be
            // set before the body is written.
            if (body != null) {
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
        }
        // Reading responseCode inside readJsonResponse completes the exchange. disconnect runs
        // afterwards even if parsing throws.
        try {
            return readJsonResponse(conn)
        } finally {
            conn.disconnect()
        }
    }
    internal companion object {
        /**
         * 6 MiB, checked against the raw file size in multipartRequest.
         */
        const val MAX_UPLOAD_BYTES = 6 * 1024 * 1024
        val IMAGE_MIME_TYPES = setOf("image/jpeg", "image/png", "image/webp")
    }
}
