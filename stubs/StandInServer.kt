// Stand-in for the AlteVel defensive AI server, which can't be had here and is not rebuilt.
// It serves over HTTPS on this machine only the /v1 endpoints and JSON fields the app's
// CyberApiClient uses. All state is kept in memory and is lost when it stops; every answer is
// computed from what the app sent. The seed agents and tools in init are its configuration.
// Nothing outside it is reached: no web search, no Telegram delivery, no machine is commanded,
// so an approved operation runs past its deadline into TIMED_OUT.
// Run it on its own: stubs.StandInServerKt [port] [pairingSecret] [keystore.p12] [storePassword]
// (or -Dstandin.port, -Dpairing.secret, -Dstandin.keystore, -Dstandin.storepass).
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.FileInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

private fun iso(ms: Long): String = Instant.ofEpochMilli(ms).toString()
private fun nul(value: Any?): Any = value ?: JSONObject.NULL
/** Blank text and the literal "null" count as absent. */
private fun clean(s: String?): String? = s?.trim()?.takeIf { it.isNotEmpty() && it != "null" }
private fun JSONObject.str(name: String): String? = if (isNull(name)) null else clean(optString(name))
private fun JSONObject.req(name: String): String = str(name) ?: throw StandInServer.ApiError(400, "INVALID_REQUEST", "$name is required")
private fun words(text: String): List<String> = text.split(Regex("[^\\p{L}\\p{N}_'-]+")).filter { it.isNotBlank() }
private fun keyTerms(text: String): List<String> =
    words(text).map { it.lowercase() }.filter { it.length >= 4 }.distinct().sortedByDescending { it.length }.take(3)

class StandInServer(val port: Int, private val pairingSecret: String, private val keystorePath: String, private val storePassword: String) {
    class ApiError(val status: Int, val code: String, override val message: String, val retryable: Boolean = false) : Exception(message)

    class Agent(val id: String, val name: String, val mission: String, val allowedTools: List<String>, var enabled: Boolean = true) {
        fun json(): JSONObject = JSONObject().put("agent_id", id).put("display_name", name).put("mission", mission)
            .put("enabled", enabled).put("allowed_tools", JSONArray(allowedTools))
    }
    class Tool(val id: String, val description: String, val stateChanging: Boolean, val networkRequired: Boolean, var enabled: Boolean = true) {
        fun json(): JSONObject = JSONObject().put("tool_id", id).put("description", description).put("state_changing", stateChanging)
            .put("network_required", networkRequired).put("enabled", enabled)
    }
    class Skill(val id: String, val agentId: String, val name: String, val description: String, val instructions: String, val createdAt: Long, var enabled: Boolean = true) {
        fun json(): JSONObject = JSONObject().put("skill_id", id).put("agent_id", agentId).put("name", name).put("description", description)
            .put("instructions", instructions).put("enabled", enabled).put("created_at", iso(createdAt))
    }
    class Message(val id: String, val conversationId: String, val senderType: String, val senderId: String, val contentType: String,
                  val content: String, val createdAt: Long, val metadata: JSONObject) {
        fun json(): JSONObject = JSONObject().put("message_id", id).put("conversation_id", conversationId).put("sender_type", senderType)
            .put("sender_id", senderId).put("content_type", contentType).put("content", content).put("created_at", iso(createdAt)).put("metadata", metadata)
    }
    class Image(val filename: String, val type: String, val size: Int, val detectedType: String?)
    class Run(val id: String, val conversationId: String, val deviceId: String, val agentId: String, val skillId: String?,
              val text: String, val image: Image?, val createdAt: Long) {
        var status = "QUEUED"; var updatedAt = createdAt
        val operations = mutableListOf<String>(); var activeOperationId: String? = null
        var replyMessageId: String? = null; var resultText: String? = null; var errorCode: String? = null; var errorMessage: String? = null
        fun json(): JSONObject = JSONObject().put("agentRunId", id).put("conversationId", conversationId).put("agentId", agentId)
            .put("skillId", nul(skillId)).put("status", status).put("activeOperationId", nul(activeOperationId))
            .put("operations", JSONArray(operations.map { JSONObject().put("operationId", it) }))
            .put("createdAt", iso(createdAt)).put("updatedAt", iso(updatedAt)).apply {
                if (resultText != null) put("result", JSONObject().put("text", resultText).put("messageId", replyMessageId))
                if (errorCode != null) put("error", JSONObject().put("code", errorCode).put("message", errorMessage))
            }
    }
    class Operation(val id: String, val runId: String, val agentId: String, val deviceId: String, val tool: Tool, val input: JSONObject,
                    val createdAt: Long, val approvalExpiresAt: Long, val nonce: String) {
        var approval = "PENDING"; var decidedAt: Long? = null; var decisionReason: String? = null
        var execution = "NOT_STARTED"; var attemptId: String? = null; var deadline: Long? = null; val attempts = mutableListOf<String>()
        var verification = "NOT_STARTED"; var reconciliation = "NOT_REQUIRED"; var terminationReason: String? = null
        /** The approval challenge is source-bound: only the device whose message requested the operation (viewer) gets the nonce. */
        fun json(viewer: String? = null): JSONObject = JSONObject().put("operationId", id).put("agentRunId", runId)
            .put("tool", JSONObject().put("toolId", tool.id).put("stateChanging", tool.stateChanging).put("networkRequired", tool.networkRequired))
            .put("requestedBy", JSONObject().put("type", "AGENT").put("agentId", agentId).put("agentRunId", runId).put("deviceId", deviceId))
            .put("input", input)
            .put("approval", JSONObject().put("status", approval).putOpt("approvalNonce", nonce.takeIf { approval == "PENDING" && (viewer == null || viewer == deviceId) })
                .put("expiresAt", iso(approvalExpiresAt)).putOpt("decidedAt", decidedAt?.let(::iso)).putOpt("reason", decisionReason))
            .put("execution", JSONObject().put("status", execution).put("currentExecutionAttemptId", nul(attemptId))
                .put("deadlineAt", nul(deadline?.let(::iso))).put("attempts", JSONArray(attempts)).putOpt("terminationReason", terminationReason))
            .put("verification", JSONObject().put("status", verification))
            .put("reconciliation", JSONObject().put("status", reconciliation)).put("createdAt", iso(createdAt))
    }
    class Submission(val id: String, val title: String, val sourceType: String, val targetAgentId: String?, val content: String,
                     val contentHash: String, val createdAt: Long) {
        var status = "PENDING"; var decidedAt: Long? = null; var decisionReason: String? = null
        fun json(): JSONObject = JSONObject().put("submission_id", id).put("title", title).put("source_type", sourceType)
            .put("target_agent_id", nul(targetAgentId)).put("content_hash", contentHash).put("content_preview", content.take(160))
            .put("status", status).put("created_at", iso(createdAt)).putOpt("decided_at", decidedAt?.let(::iso)).putOpt("reason", decisionReason)
    }
    class Knowledge(val id: String, val version: Int, val agentScope: String?, val title: String, val sourceType: String, val contentHash: String,
                    val contentPreview: String, val approvedAt: Long, val confidence: Double, val submissionId: String) {
        fun json(): JSONObject = JSONObject().put("knowledge_id", id).put("version", version).put("agent_scope", nul(agentScope))
            .put("title", title).put("source_type", sourceType).put("content_hash", contentHash).put("content_preview", contentPreview)
            .put("approved_at", iso(approvedAt)).put("confidence", confidence).put("submission_id", submissionId)
    }
    class Job(val id: String, val targetAgentId: String?, val topic: String, val createdAt: Long, val scheduleId: String?) {
        var status = "RUNNING"; var submissionId: String? = null; var finishedAt: Long? = null
        fun json(): JSONObject = JSONObject().put("research_job_id", id).put("target_agent_id", nul(targetAgentId)).put("topic", topic)
            .put("status", status).put("learning_submission_id", nul(submissionId)).put("error_code", JSONObject.NULL)
            .put("search_status", SEARCH_STATUS).put("search_message", "No web search provider is configured on this server stand-in; no sources were fetched.")
            .put("sources", JSONArray()).put("created_at", iso(createdAt)).put("finished_at", nul(finishedAt?.let(::iso))).put("schedule_id", nul(scheduleId))
    }
    class Schedule(val id: String, val targetAgentId: String?, val topic: String, val trainAllAgents: Boolean, val intervalHours: Int,
                   var enabled: Boolean, var nextRunAt: Long, val createdAt: Long) {
        var lastRunAt: Long? = null
        fun json(): JSONObject = JSONObject().put("schedule_id", id).put("target_agent_id", nul(targetAgentId)).put("topic", topic)
            .put("train_all_agents", trainAllAgents).put("interval_hours", intervalHours).put("enabled", enabled)
            .put("next_run_at", iso(nextRunAt)).put("last_run_at", nul(lastRunAt?.let(::iso))).put("created_at", iso(createdAt))
    }
    class TelegramEvent(val id: String, val type: String, val text: String, val createdAt: Long) {
        fun json(): JSONObject = JSONObject().put("event_id", id).put("type", type).put("text", text).put("created_at", iso(createdAt)).put("delivered", false)
    }
    private class Part(val bytes: ByteArray, val filename: String?, val type: String?)
    private class Req(val method: String, val path: String, val query: Map<String, String>, val headers: com.sun.net.httpserver.Headers, val body: ByteArray) {
        fun header(name: String): String? = headers.getFirst(name)
        fun json(): JSONObject = try { JSONObject(String(body, Charsets.UTF_8).ifBlank { "{}" }) } catch (e: JSONException) { throw bad("The body is not a JSON object") }
    }

    /** Settings; a token's or attempt's lifetime is fixed when it is issued or started. */
    var accessTokenTtlMillis = 15 * 60_000L
    var refreshTokenTtlMillis = 30L * 24 * 3_600_000
    var executionDeadlineMillis = 30_000L
    var approvalTtlMillis = 15 * 60_000L
    /** No bot token is set here, so Telegram reports configured=false and nothing is ever delivered. */
    var telegramBotToken: String? = null

    private val _agents = linkedMapOf<String, Agent>()
    private val _tools = linkedMapOf<String, Tool>()
    private val _skills = linkedMapOf<String, Skill>()
    private val _devices = linkedMapOf<String, String>()
    private val accessTokens = hashMapOf<String, Pair<String, Long>>()
    private val refreshTokens = hashMapOf<String, Pair<String, Long>>()
    private val idempotent = hashMapOf<String, JSONObject>()
    private val _requestCounts = linkedMapOf<String, Int>()
    private val _idempotencyKeys = mutableListOf<Pair<String, String>>()
    private val _runs = linkedMapOf<String, Run>()
    private val _messages = mutableListOf<Message>()
    private val _operations = linkedMapOf<String, Operation>()
    private val _submissions = linkedMapOf<String, Submission>()
    private val _knowledge = linkedMapOf<String, Knowledge>()
    private val _jobs = linkedMapOf<String, Job>()
    private val _schedules = linkedMapOf<String, Schedule>()
    private val _events = mutableListOf<TelegramEvent>()
    private val random = SecureRandom()
    private var seq = 0
    private var server: HttpsServer? = null
    private var executor: ExecutorService? = null

    // Readable state for tests: snapshots taken under the server's lock.
    var killSwitchEngaged = false; private set
    var version = 1L; private set
    var refreshCount = 0; private set
    val devices: Map<String, String> get() = synchronized(this) { LinkedHashMap(_devices) }
    val requestCounts: Map<String, Int> get() = synchronized(this) { LinkedHashMap(_requestCounts) }
    /** Every (path, Idempotency-Key) received, in order, refused requests included. */
    val idempotencyKeys: List<Pair<String, String>> get() = synchronized(this) { _idempotencyKeys.toList() }
    val agents: Map<String, Agent> get() = synchronized(this) { LinkedHashMap(_agents) }
    val tools: Map<String, Tool> get() = synchronized(this) { LinkedHashMap(_tools) }
    val skills: Map<String, Skill> get() = synchronized(this) { LinkedHashMap(_skills) }
    val runs: Map<String, Run> get() = synchronized(this) { LinkedHashMap(_runs) }
    val messages: List<Message> get() = synchronized(this) { _messages.toList() }
    val operations: Map<String, Operation> get() = synchronized(this) { expireOperations(); LinkedHashMap(_operations) }
    val submissions: Map<String, Submission> get() = synchronized(this) { LinkedHashMap(_submissions) }
    val knowledge: Map<String, Knowledge> get() = synchronized(this) { LinkedHashMap(_knowledge) }
    val jobs: Map<String, Job> get() = synchronized(this) { LinkedHashMap(_jobs) }
    val schedules: Map<String, Schedule> get() = synchronized(this) { LinkedHashMap(_schedules) }
    val telegramEvents: List<TelegramEvent> get() = synchronized(this) { _events.toList() }

    init {
        listOf(
            Tool("log_search", "Search the server's stored security logs", stateChanging = false, networkRequired = false),
            Tool("threat_lookup", "Look up an indicator in threat-intelligence feeds", stateChanging = false, networkRequired = true),
            Tool("block_ip", "Add a local firewall rule that blocks an address", stateChanging = true, networkRequired = false),
            Tool("isolate_host", "Cut a compromised host off the network through its switch", stateChanging = true, networkRequired = true),
        ).forEach { _tools[it.id] = it }
        listOf(
            Agent("sentinel", "Sentinel", "Watch logs and telemetry for intrusions and raise alerts", listOf("log_search", "block_ip")),
            Agent("responder", "Responder", "Contain confirmed incidents on the owner's hosts", listOf("log_search", "block_ip", "isolate_host")),
            Agent("analyst", "Analyst", "Research threats and explain findings", listOf("log_search", "threat_lookup")),
        ).forEach { _agents[it.id] = it }
    }

    fun start(): StandInServer {
        val password = storePassword.toCharArray()
        val keyStore = KeyStore.getInstance("PKCS12").apply { FileInputStream(keystorePath).use { load(it, password) } }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore, password) }
        val ssl = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        val pool = Executors.newFixedThreadPool(4) { r -> Thread(r, "standin-https").apply { isDaemon = true } }
        server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
            httpsConfigurator = HttpsConfigurator(ssl)
            createContext("/") { handle(it) }
            executor = pool
            start()
        }
        executor = pool
        return this
    }

    fun stop() {
        server?.stop(0); executor?.shutdownNow(); server = null; executor = null
    }

    /** Makes every access token issued so far expired, so the next call is answered ACCESS_TOKEN_EXPIRED. */
    @Synchronized fun expireAccessTokens() { accessTokens.replaceAll { _, v -> v.first to 0L } }

    private fun handle(ex: HttpExchange) {
        val (status, body) = try {
            val bytes = ex.requestBody.use { it.readNBytes(MAX_BODY + 1) }
            if (bytes.size > MAX_BODY) throw ApiError(413, "PAYLOAD_TOO_LARGE", "The request body exceeds 8 MiB")
            val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
                .associate { dec(it.substringBefore('=')) to dec(it.substringAfter('=')) }
            synchronized(this) { 200 to dispatch(Req(ex.requestMethod.uppercase(), ex.requestURI.path, query, ex.requestHeaders, bytes)) }
        } catch (e: ApiError) {
            e.status to errorJson(e)
        } catch (e: JSONException) {
            400 to errorJson(ApiError(400, "INVALID_REQUEST", e.message ?: "A JSON field is missing or has the wrong type"))
        } catch (e: Exception) {
            500 to errorJson(ApiError(500, "INTERNAL", e.toString(), true))
        }
        val out = body.toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, out.size.toLong())
        ex.responseBody.use { it.write(out) }
    }

    private fun errorJson(e: ApiError) =
        JSONObject().put("error", JSONObject().put("code", e.code).put("message", e.message).put("retryable", e.retryable))

    private fun dispatch(r: Req): JSONObject {
        _requestCounts.merge(r.path, 1, Int::plus)
        r.header("Idempotency-Key")?.let { _idempotencyKeys += r.path to it }
        expireOperations(); finishResearch(); runDueSchedules()
        val device = if (r.path.startsWith("/v1/auth/")) "" else authenticate(r)
        // A POST repeated with the same Idempotency-Key on the same path gets the stored answer and has no second effect.
        // Only successes are stored, so a retry after ACCESS_TOKEN_EXPIRED is carried out.
        val key = r.header("Idempotency-Key")?.takeIf { r.method == "POST" && it.isNotBlank() }?.let { "${r.path} $it" }
        key?.let { idempotent[it] }?.let { return it }
        return route(r, device).also { if (key != null) idempotent[key] = it }
    }

    private fun route(r: Req, device: String): JSONObject {
        val seg = r.path.trim('/').split('/')
        fun at(method: String, vararg pattern: String) =
            r.method == method && seg.size == pattern.size && pattern.indices.all { pattern[it] == "*" || pattern[it] == seg[it] }
        return when {
            at("POST", "v1", "auth", "pair") -> pair(r.json())
            at("POST", "v1", "auth", "refresh") -> refresh(r.json())
            at("GET", "v1", "status") -> status()
            at("POST", "v1", "admin", "kill-switch", "*") -> killSwitch(seg[3], r.json())
            at("POST", "v1", "agent", "messages") -> sendText(device, r.json())
            at("POST", "v1", "agent", "messages", "image") -> sendImage(device, multipart(r))
            at("GET", "v1", "agent-runs", "*") -> advanceRun(seg[2])
            at("GET", "v1", "conversations", "*", "messages") ->
                list("messages", _messages.filter { it.conversationId == seg[2] }.map { it.json() })
            at("GET", "v1", "approvals", "pending") -> list("approvals", _operations.values.filter { it.approval == "PENDING" }.map { it.json(device) })
            at("GET", "v1", "operations", "*") -> op(seg[2]).json(device)
            at("POST", "v1", "operations", "*", "approve") -> approve(op(seg[2]), r.json())
            at("POST", "v1", "operations", "*", "reject") -> reject(op(seg[2]), r.json())
            at("POST", "v1", "admin", "operations", "*", "terminate") -> terminate(op(seg[3]), r.json())
            at("POST", "v1", "admin", "operations", "*", "authorize-retry") -> authorizeRetry(op(seg[3]), r.json())
            at("GET", "v1", "agents") -> list("agents", _agents.values.map { it.json() })
            at("POST", "v1", "agents", "*", "enabled") -> agent(seg[2]).apply { enabled = r.json().getBoolean("enabled") }.json()
            at("GET", "v1", "agents", "*", "skills") -> agent(seg[2]).let { a -> list("skills", _skills.values.filter { it.agentId == a.id }.map { it.json() }) }
            at("POST", "v1", "agents", "*", "skills") -> createSkill(agent(seg[2]), r.json())
            at("POST", "v1", "agents", "*", "skills", "*", "enabled") -> skill(agent(seg[2]), seg[4]).apply { enabled = r.json().getBoolean("enabled") }.json()
            at("GET", "v1", "tools") -> list("tools", _tools.values.map { it.json() })
            at("POST", "v1", "tools", "*", "enabled") ->
                (_tools[seg[2]] ?: throw notFound("Tool", seg[2])).apply { enabled = r.json().getBoolean("enabled") }.json()
            at("POST", "v1", "learning", "submissions") -> r.json().let { b ->
                val content = b.req("content")
                submit(b.req("title"), b.str("sourceType") ?: "OWNER_TEXT", target(b.str("targetAgentId")), content, content.toByteArray()).json()
            }
            at("POST", "v1", "learning", "files") -> submitFile(multipart(r))
            at("GET", "v1", "learning", "pending") -> list("submissions", _submissions.values.filter { it.status == "PENDING" }.map { it.json() })
            at("POST", "v1", "learning", "submissions", "*", "decision") -> decide(seg[3], r.json())
            at("GET", "v1", "knowledge") -> clean(r.query["agentId"]).let { a ->
                list("knowledge", _knowledge.values.filter { a == null || it.agentScope == null || it.agentScope == a }.map { it.json() })
            }
            at("POST", "v1", "research", "jobs") -> r.json().let { b -> newJob(b.req("topic"), target(b.str("targetAgentId"), true), null).json() }
            at("GET", "v1", "research", "jobs") -> list("jobs", _jobs.values.reversed().map { it.json() })
            at("POST", "v1", "research", "train-all") -> r.json().let { b ->
                val topic = b.req("topic")
                val enabled = _agents.values.filter { it.enabled }
                if (enabled.isEmpty()) throw ApiError(409, "NO_ENABLED_AGENTS", "No agent is enabled, so there is nobody to train")
                list("jobs", enabled.map { newJob(topic, it.id, null).json() }).put("count", enabled.size)
            }
            at("POST", "v1", "research", "schedules") -> createSchedule(r.json())
            at("GET", "v1", "research", "schedules") -> list("schedules", _schedules.values.map { it.json() })
            at("POST", "v1", "research", "schedules", "*", "enabled") -> schedule(seg[3]).apply {
                enabled = r.json().getBoolean("enabled")
                if (enabled && nextRunAt <= now()) nextRunAt = now() + intervalHours * HOUR
            }.json()
            at("POST", "v1", "research", "schedules", "*", "run") -> runSchedule(schedule(seg[3]))
            at("DELETE", "v1", "research", "schedules", "*") ->
                JSONObject().put("schedule_id", schedule(seg[3]).id).put("deleted", _schedules.remove(seg[3]) != null)
            at("GET", "v1", "notifications", "telegram", "status") -> JSONObject().put("configured", telegramBotToken != null)
                .put("events", JSONArray(_events.takeLast(20).reversed().map { it.json() }))
            at("POST", "v1", "notifications", "telegram", "test") -> JSONObject().put("event", event("TEST", r.json().req("message")).json())
                .put("configured", telegramBotToken != null).put("delivered", false)
                .put("message", if (telegramBotToken == null) "Recorded; no Telegram bot token is configured here, so nothing was sent"
                                else "Recorded; this stand-in has no network, so nothing was sent")
            else -> throw ApiError(404, "NOT_FOUND", "No endpoint ${r.method} ${r.path} on this server stand-in")
        }
    }

    // ---- sessions ----
    private fun pair(b: JSONObject): JSONObject {
        val secret = b.req("pairingSecret")
        val name = b.req("deviceName")
        if (!MessageDigest.isEqual(secret.toByteArray(), pairingSecret.toByteArray())) {
            throw ApiError(403, "PAIRING_SECRET_INVALID", "The pairing secret is wrong; check it on the server and try again")
        }
        val device = id("device")
        _devices[device] = name
        return issueTokens(device)
    }

    private fun refresh(b: JSONObject): JSONObject {
        val (device, expiresAt) = refreshTokens.remove(b.req("refreshToken"))
            ?: throw ApiError(401, "INVALID_REFRESH_TOKEN", "The refresh token is unknown or was already used; pair again")
        if (now() > expiresAt) throw ApiError(401, "REFRESH_TOKEN_EXPIRED", "The refresh token has expired; pair again")
        refreshCount++
        return issueTokens(device)
    }

    private fun issueTokens(device: String): JSONObject {
        val now = now()
        val access = token(); val refresh = token()
        accessTokens[access] = device to now + accessTokenTtlMillis
        refreshTokens[refresh] = device to now + refreshTokenTtlMillis
        return JSONObject().put("deviceId", device).put("accessToken", access).put("accessTokenExpiresAt", iso(now + accessTokenTtlMillis))
            .put("refreshToken", refresh).put("refreshTokenExpiresAt", iso(now + refreshTokenTtlMillis))
    }

    private fun authenticate(r: Req): String {
        val token = r.header("Authorization")?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")?.trim()
        val (device, expiresAt) = token?.let { accessTokens[it] }
            ?: throw ApiError(401, "INVALID_ACCESS_TOKEN", "The access token is missing or unknown; pair this device")
        if (now() > expiresAt) throw ApiError(401, "ACCESS_TOKEN_EXPIRED", "The access token has expired; refresh it", true)
        return device
    }

    // ---- control plane ----
    private fun status(): JSONObject = JSONObject().put("controlPlane", controlPlane())
        .put("pendingApprovals", _operations.values.count { it.approval == "PENDING" })
        .put("agents", _agents.values.count { it.enabled }).put("registeredTools", _tools.size)

    private fun controlPlane(): JSONObject = JSONObject().put("killSwitchEngaged", killSwitchEngaged)
        .put("toolsEnabled", !killSwitchEngaged && _tools.values.any { it.enabled })
        .put("networkEnabled", !killSwitchEngaged && _tools.values.any { it.enabled && it.networkRequired }).put("version", version)

    private fun killSwitch(action: String, b: JSONObject): JSONObject {
        val engage = when (action) { "engage" -> true; "disengage" -> false; else -> throw ApiError(404, "NOT_FOUND", "Unknown kill switch action $action") }
        if (b.isNull("expectedVersion")) throw bad("expectedVersion is required")
        val expected = b.getLong("expectedVersion")
        val reason = b.req("reason")
        if (expected != version) {
            throw ApiError(409, "CONTROL_PLANE_VERSION_CONFLICT",
                "The control plane is at version $version, not $expected: someone changed it meanwhile. Refresh the status and try again.")
        }
        if (killSwitchEngaged != engage) {
            killSwitchEngaged = engage; version++
            event("KILL_SWITCH", "Kill switch ${if (engage) "engaged" else "released"}: $reason")
        }
        return JSONObject().put("controlPlane", controlPlane()).put("killSwitchEngaged", killSwitchEngaged).put("version", version)
    }

    // ---- agents, skills ----
    private fun agent(id: String) = _agents[id] ?: throw notFound("Agent", id)
    private fun skill(agent: Agent, id: String) = _skills[id]?.takeIf { it.agentId == agent.id } ?: throw notFound("Skill", id)
    private fun target(id: String?, mustBeEnabled: Boolean = false): String? = id?.let { agent(it) }?.also {
        if (mustBeEnabled && !it.enabled) throw ApiError(409, "AGENT_DISABLED", "Agent ${it.name} is disabled")
    }?.id

    private fun createSkill(agent: Agent, b: JSONObject): JSONObject {
        val name = b.req("name")
        if (_skills.values.any { it.agentId == agent.id && it.name.equals(name, true) }) {
            throw ApiError(409, "SKILL_EXISTS", "${agent.name} already has a skill named $name")
        }
        val skill = Skill(id("skill"), agent.id, name, b.str("description") ?: "", b.req("instructions"), now())
        _skills[skill.id] = skill
        return skill.json()
    }

    // ---- chat ----
    private fun sendText(device: String, b: JSONObject): JSONObject {
        val message = b.optJSONObject("message") ?: throw bad("message is required")
        if ((message.str("type") ?: "text") != "text") throw bad("message.type must be text")
        val text = message.str("content") ?: throw bad("message.content is required")
        return startRun(device, b.req("conversationId"), b.str("targetAgentId"), b.str("skillId"), text, null, b.str("clientMessageId"))
    }

    private fun sendImage(device: String, parts: Map<String, Part>): JSONObject {
        val image = parts["image"]?.takeIf { it.filename != null } ?: throw bad("The image file part is required")
        val type = image.type?.lowercase().orEmpty()
        if (type !in IMAGE_TYPES) throw ApiError(415, "UNSUPPORTED_MEDIA_TYPE", "Only JPEG, PNG and WebP images are accepted, not ${type.ifEmpty { "an untyped file" }}")
        if (image.bytes.isEmpty()) throw bad("The image is empty")
        if (image.bytes.size > MAX_UPLOAD) throw ApiError(413, "PAYLOAD_TOO_LARGE", "The image exceeds 6 MiB")
        val name = image.filename!!.ifBlank { "image" }
        return startRun(device, text(parts, "conversationId") ?: throw bad("conversationId is required"), text(parts, "targetAgentId"),
            text(parts, "skillId"), text(parts, "caption") ?: "Image $name", Image(name, type, image.bytes.size, detectImage(image.bytes)),
            text(parts, "clientMessageId"))
    }

    private fun startRun(device: String, conversationId: String, agentId: String?, skillId: String?, text: String, image: Image?, clientMessageId: String?): JSONObject {
        val agent = agentId?.let { agent(it) } ?: _agents.values.firstOrNull { it.enabled }
            ?: throw ApiError(409, "NO_ENABLED_AGENTS", "No agent is enabled to answer")
        if (!agent.enabled) throw ApiError(409, "AGENT_DISABLED", "Agent ${agent.name} is disabled; enable it first")
        val skill = skillId?.let { skill(agent, it) }
        if (skill != null && !skill.enabled) throw ApiError(409, "SKILL_DISABLED", "Skill ${skill.name} is disabled")
        val run = Run(id("run"), conversationId, device, agent.id, skill?.id, text, image, now())
        _runs[run.id] = run
        val meta = JSONObject().put("agentRunId", run.id).putOpt("clientMessageId", clientMessageId)
        if (image != null) meta.put("filename", image.filename).put("sizeBytes", image.size)
        _messages += Message(id("msg"), conversationId, "OWNER", device, image?.type ?: "text/plain", text, run.createdAt, meta)
        return JSONObject().put("agentRunId", run.id).put("conversationId", conversationId).put("status", run.status)
    }

    /** Each read moves the run one step: QUEUED -> RUNNING -> COMPLETED (or FAILED if its agent was disabled meanwhile). */
    private fun advanceRun(id: String): JSONObject {
        val run = _runs[id] ?: throw notFound("Agent run", id)
        when (run.status) {
            "QUEUED" -> run.status = "RUNNING"
            "RUNNING" -> complete(run)
        }
        run.updatedAt = now()
        return run.json()
    }

    private fun complete(run: Run) {
        val agent = _agents.getValue(run.agentId)
        if (!agent.enabled) {
            run.status = "FAILED"; run.errorCode = "AGENT_DISABLED"; run.errorMessage = "Agent ${agent.name} was disabled before it answered"
            return
        }
        val lines = mutableListOf<String>()
        val skill = run.skillId?.let { _skills[it] }?.let { " using skill ${it.name}" } ?: ""
        val image = run.image
        if (image != null) {
            val check = when (image.detectedType) {
                image.type -> "its bytes carry a valid ${image.type} signature"
                null -> "its bytes match no JPEG, PNG or WebP signature"
                else -> "its bytes look like ${image.detectedType}, not ${image.type}"
            }
            lines += "${agent.name}$skill received image ${image.filename}: ${image.type}, ${image.size} bytes; $check."
            lines += "No image model runs on this stand-in, so only the caption was read: \"${run.text.take(200)}\"."
        } else {
            val n = words(run.text).size
            lines += "${agent.name}$skill received $n word${if (n == 1) "" else "s"} (${run.text.length} characters)."
            keyTerms(run.text).takeIf { it.isNotEmpty() }?.let { lines += "Key terms: ${it.joinToString()}." }
        }
        val lower = run.text.lowercase()
        var operation: Operation? = null
        val mentioned = _tools.values.filter { lower.contains(it.id) || lower.contains(it.id.replace('_', ' ')) }
        if (mentioned.isEmpty()) lines += "No tool was requested."
        for (tool in mentioned) {
            lines += when {
                tool.id !in agent.allowedTools -> "${tool.id} is not among my allowed tools (${agent.allowedTools.joinToString()})."
                !tool.enabled -> "${tool.id} is disabled by the owner, so it was not requested."
                !tool.stateChanging -> "${tool.id} is read-only and needs no approval; no data source is connected here, so it found nothing."
                killSwitchEngaged -> "The kill switch is engaged, so ${tool.id} was not requested."
                operation != null -> "One operation per message: ${tool.id} was not requested."
                else -> newOperation(run, agent, tool).let { operation = it
                    "Requested ${tool.id} as operation ${it.id}; it waits for your approval until ${iso(it.approvalExpiresAt)}." }
            }
        }
        val text = lines.joinToString("\n")
        val reply = Message(id("msg"), run.conversationId, "AGENT", agent.id, "text/plain", text, now(),
            JSONObject().put("agentRunId", run.id).putOpt("operationId", operation?.id))
        _messages += reply
        run.status = "COMPLETED"; run.resultText = text; run.replyMessageId = reply.id
    }

    // ---- operations ----
    private fun op(id: String) = _operations[id] ?: throw notFound("Operation", id)

    private fun newOperation(run: Run, agent: Agent, tool: Tool): Operation {
        val target = Regex("\\b\\d{1,3}(\\.\\d{1,3}){3}\\b|\\b[a-z0-9-]+(\\.[a-z0-9-]+)*\\.[a-z]{2,}\\b").find(run.text.lowercase())?.value
        val input = JSONObject().put("request", run.text.take(500)).put("target", nul(target))
        val now = now()
        val op = Operation(id("op"), run.id, agent.id, run.deviceId, tool, input, now, now + approvalTtlMillis, token())
        _operations[op.id] = op
        run.operations += op.id; run.activeOperationId = op.id
        event("APPROVAL_REQUESTED", "${agent.name} requests ${tool.id} (operation ${op.id})")
        return op
    }

    private fun checkChallenge(op: Operation, b: JSONObject) {
        val nonce = b.req("approvalNonce")
        if (op.approval != "PENDING") throw ApiError(409, "APPROVAL_NOT_PENDING", "Operation ${op.id} is ${op.approval}, not awaiting approval")
        if (!MessageDigest.isEqual(nonce.toByteArray(), op.nonce.toByteArray())) {
            throw ApiError(409, "APPROVAL_NONCE_MISMATCH", "The approval challenge does not match operation ${op.id}; refresh the approvals")
        }
    }

    private fun approve(op: Operation, b: JSONObject): JSONObject {
        checkChallenge(op, b)
        checkMayExecute(op)
        op.approval = "APPROVED"; op.decidedAt = now(); op.decisionReason = b.str("reason")
        startAttempt(op)
        return op.json()
    }

    private fun reject(op: Operation, b: JSONObject): JSONObject {
        checkChallenge(op, b)
        op.approval = "REJECTED"; op.decidedAt = now(); op.decisionReason = b.str("reason")
        return op.json()
    }

    private fun terminate(op: Operation, b: JSONObject): JSONObject {
        val reason = b.req("reason")
        if (op.execution == "TERMINATED") throw ApiError(409, "ALREADY_TERMINATED", "Operation ${op.id} is already terminated")
        if (op.approval == "PENDING") op.approval = "CANCELLED"
        op.execution = "TERMINATED"; op.terminationReason = reason
        return op.json()
    }

    private fun authorizeRetry(op: Operation, b: JSONObject): JSONObject {
        val previous = b.req("previousExecutionAttemptId")
        val mode = b.req("mode")
        fun refuse(code: String, message: String): Nothing = throw ApiError(409, code, message)
        if (op.execution != "TIMED_OUT") refuse("RETRY_NOT_ALLOWED", "Operation ${op.id} is ${op.execution}; only a TIMED_OUT operation can be retried")
        if (previous != op.attemptId) refuse("STALE_EXECUTION_ATTEMPT", "Attempt $previous is not the current attempt ${op.attemptId}; refresh the operation")
        when (mode) {
            "SAFE_RETRY" -> if (op.reconciliation != "NOT_APPLIED") {
                refuse("RECONCILIATION_NOT_PROVEN", "A safe retry needs reconciliation NOT_APPLIED, but it is ${op.reconciliation}; only an owner override retry is possible")
            }
            "OWNER_OVERRIDE_RETRY" -> {
                if (op.reconciliation != "UNKNOWN") refuse("OVERRIDE_NOT_NEEDED", "An owner override is only for an UNKNOWN prior outcome; it is ${op.reconciliation}, use a safe retry")
                if (!b.optBoolean("acknowledgeDuplicateRisk")) refuse("DUPLICATE_RISK_NOT_ACKNOWLEDGED", "An owner override retry must acknowledge the duplicate risk")
            }
            else -> throw bad("mode must be SAFE_RETRY or OWNER_OVERRIDE_RETRY")
        }
        checkMayExecute(op)
        startAttempt(op)
        return op.json()
    }

    private fun checkMayExecute(op: Operation) {
        if (killSwitchEngaged) throw ApiError(409, "KILL_SWITCH_ENGAGED", "The kill switch is engaged; no operation may start until it is released")
        if (!op.tool.enabled) throw ApiError(409, "TOOL_DISABLED", "Tool ${op.tool.id} is disabled; enable it first")
    }

    private fun startAttempt(op: Operation) {
        val attempt = id("attempt")
        op.attempts += attempt; op.attemptId = attempt; op.execution = "EXECUTING"; op.deadline = now() + executionDeadlineMillis
        op.verification = "PENDING"; op.reconciliation = "NOT_REQUIRED"
    }

    /** No machine is commanded here, so an executing attempt always outlives its deadline. A tool that needs the network
     *  may have reached a remote machine before that (outcome UNKNOWN); a local one provably did nothing (NOT_APPLIED). */
    private fun expireOperations() {
        val now = now()
        for (op in _operations.values) {
            if (op.approval == "PENDING" && now > op.approvalExpiresAt) op.approval = "EXPIRED"
            if (op.execution == "EXECUTING" && now > (op.deadline ?: now)) {
                op.execution = "TIMED_OUT"; op.verification = "NOT_VERIFIED"
                op.reconciliation = if (op.tool.networkRequired) "UNKNOWN" else "NOT_APPLIED"
            }
        }
    }

    // ---- learning ----
    private fun submit(title: String, sourceType: String, targetAgentId: String?, content: String, raw: ByteArray): Submission {
        val hash = MessageDigest.getInstance("SHA-256").digest(raw).joinToString("") { "%02x".format(it) }
        return Submission(id("submission"), title, sourceType, targetAgentId, content, hash, now()).also { _submissions[it.id] = it }
    }

    private fun submitFile(parts: Map<String, Part>): JSONObject {
        val file = parts["teachingFile"]?.takeIf { it.filename != null } ?: throw bad("The teachingFile part is required")
        if (file.bytes.isEmpty()) throw bad("The teaching file is empty")
        if (file.bytes.size > MAX_UPLOAD) throw ApiError(413, "PAYLOAD_TOO_LARGE", "The teaching file exceeds 6 MiB")
        val name = file.filename!!
        val type = file.type?.lowercase() ?: "application/octet-stream"
        val isText = type.startsWith("text/") || type in TEXT_TYPES || name.substringAfterLast('.', "").lowercase() in TEXT_EXTENSIONS
        val content = if (isText) String(file.bytes, Charsets.UTF_8) else "File $name ($type), ${file.bytes.size} bytes; its text is not extracted on this stand-in."
        return submit(text(parts, "title") ?: throw bad("title is required"), "OWNER_FILE", target(text(parts, "targetAgentId")), content, file.bytes)
            .json().put("filename", name).put("size_bytes", file.bytes.size)
    }

    private fun decide(id: String, b: JSONObject): JSONObject {
        val s = _submissions[id] ?: throw notFound("Learning submission", id)
        if (s.status != "PENDING") throw ApiError(409, "SUBMISSION_ALREADY_DECIDED", "Submission $id was already ${s.status}")
        val approve = b.getBoolean("approve")
        s.status = if (approve) "APPROVED" else "REJECTED"; s.decidedAt = now(); s.decisionReason = b.str("reason")
        if (!approve) return s.json()
        // Approving the same title for the same scope again makes a new version of that knowledge item.
        val previous = _knowledge.values.find { it.title.equals(s.title, true) && it.agentScope == s.targetAgentId }
        val base = when (s.sourceType) { "RESEARCH" -> 0.35; "OWNER_FILE" -> 0.8; else -> 0.85 }
        val confidence = Math.round((base + minOf(0.1, words(s.content).size / 2000.0)) * 100) / 100.0
        val k = Knowledge(previous?.id ?: id("knowledge"), (previous?.version ?: 0) + 1, s.targetAgentId, s.title, s.sourceType,
            s.contentHash, s.content.take(160), now(), confidence, s.id)
        _knowledge[k.id] = k
        return s.json().put("knowledge", k.json())
    }

    // ---- research ----
    private fun newJob(topic: String, agentId: String?, scheduleId: String?) =
        Job(id("research"), agentId, topic, now(), scheduleId).also { _jobs[it.id] = it }

    /** A job finishes at the next request after it was made, into a pending learning submission built from its topic. */
    private fun finishResearch() {
        for (job in _jobs.values.filter { it.status == "RUNNING" }) {
            val who = job.targetAgentId?.let { _agents[it]?.name } ?: "all agents"
            val terms = keyTerms(job.topic).joinToString().ifEmpty { job.topic }
            val content = "Research notes on \"${job.topic}\" for $who.\nSearch status: $SEARCH_STATUS: no web search is configured on this " +
                "server stand-in, so no sources were fetched and nothing here is verified.\nTerms to research: $terms."
            val s = submit("Research: ${job.topic}", "RESEARCH", job.targetAgentId, content, content.toByteArray())
            job.status = "COMPLETED"; job.submissionId = s.id; job.finishedAt = now()
        }
    }

    private fun schedule(id: String) = _schedules[id] ?: throw notFound("Research schedule", id)

    private fun createSchedule(b: JSONObject): JSONObject {
        val topic = b.req("topic")
        val trainAll = b.optBoolean("trainAllAgents")
        val hours = b.optInt("intervalHours", 0)
        if (hours !in 1..720) throw bad("intervalHours must be between 1 and 720")
        val now = now()
        val s = Schedule(id("schedule"), if (trainAll) null else target(b.str("targetAgentId")), topic, trainAll, hours, true, now + hours * HOUR, now)
        _schedules[s.id] = s
        return s.json()
    }

    private fun runSchedule(s: Schedule): JSONObject {
        val jobs = if (s.trainAllAgents) _agents.values.filter { it.enabled }.map { newJob(s.topic, it.id, s.id) }
                   else listOf(newJob(s.topic, s.targetAgentId, s.id))
        s.lastRunAt = now(); s.nextRunAt = now() + s.intervalHours * HOUR
        return list("jobs", jobs.map { it.json() }).put("schedule", s.json())
    }

    private fun runDueSchedules() {
        _schedules.values.filter { it.enabled && it.nextRunAt <= now() }.forEach { runSchedule(it) }
    }

    // ---- helpers ----
    private fun event(type: String, text: String) = TelegramEvent(id("event"), type, text, now()).also { _events += it }
    private fun list(name: String, items: List<JSONObject>) = JSONObject().put(name, JSONArray(items))
    private fun id(prefix: String) = "$prefix-${++seq}"
    private fun now() = System.currentTimeMillis()
    private fun token() = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also { random.nextBytes(it) })
    private fun dec(s: String) = URLDecoder.decode(s, "UTF-8")
    private fun text(parts: Map<String, Part>, name: String) = clean(parts[name]?.let { String(it.bytes, Charsets.UTF_8) })

    private fun detectImage(b: ByteArray): String? = when {
        b.size >= 3 && b[0] == 0xFF.toByte() && b[1] == 0xD8.toByte() && b[2] == 0xFF.toByte() -> "image/jpeg"
        b.size >= 8 && b.copyOf(8).contentEquals(byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A)) -> "image/png"
        b.size >= 12 && String(b, 0, 4, Charsets.ISO_8859_1) == "RIFF" && String(b, 8, 4, Charsets.ISO_8859_1) == "WEBP" -> "image/webp"
        else -> null
    }

    /** multipart/form-data, read through ISO-8859-1 so that string offsets are byte offsets. */
    private fun multipart(r: Req): Map<String, Part> {
        val boundary = Regex("boundary=\"?([^\";]+)\"?").find(r.header("Content-Type").orEmpty())?.groupValues?.get(1)
            ?: throw bad("Expected a multipart/form-data body")
        val parts = linkedMapOf<String, Part>()
        for (chunk in String(r.body, Charsets.ISO_8859_1).split("--$boundary")) {
            val split = chunk.indexOf("\r\n\r\n")
            if (chunk.startsWith("--") || split < 0) continue
            val headers = chunk.substring(0, split)
            val name = Regex(";\\s*name=\"([^\"]*)\"").find(headers)?.groupValues?.get(1) ?: continue
            parts[name] = Part(chunk.substring(split + 4).removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1),
                Regex("filename=\"([^\"]*)\"").find(headers)?.groupValues?.get(1),
                Regex("(?i)content-type:\\s*([^\\r\\n;]+)").find(headers)?.groupValues?.get(1)?.trim())
        }
        return parts
    }

    companion object {
        const val SEARCH_STATUS = "NOT_CONFIGURED"
        private const val HOUR = 3_600_000L
        private const val MAX_BODY = 8 * 1024 * 1024
        private const val MAX_UPLOAD = 6 * 1024 * 1024
        private val IMAGE_TYPES = setOf("image/jpeg", "image/png", "image/webp")
        private val TEXT_TYPES = setOf("application/json", "application/xml", "application/x-yaml", "application/yaml")
        private val TEXT_EXTENSIONS = setOf("txt", "md", "csv", "json", "log", "xml", "yaml", "yml")
        private fun bad(message: String) = ApiError(400, "INVALID_REQUEST", message)
        private fun notFound(what: String, id: String) = ApiError(404, "NOT_FOUND", "$what $id does not exist")

        /** For tests: keystore and password from -Dstandin.keystore / -Dstandin.storepass (as surefire passes them). */
        fun fromSystemProperties(
            port: Int = Integer.getInteger("standin.port", 8443),
            pairingSecret: String = System.getProperty("pairing.secret") ?: "standin-pairing-secret",
        ) = StandInServer(port, pairingSecret,
            System.getProperty("standin.keystore") ?: error("System property standin.keystore (PKCS12 keystore path) is not set"),
            System.getProperty("standin.storepass") ?: "changeit")
    }
}

/** Runs the stand-in on its own until killed: [port] [pairingSecret] [keystore.p12] [storePassword], each falling back to
 *  -Dstandin.port (8443), -Dpairing.secret (standin-pairing-secret), -Dstandin.keystore, -Dstandin.storepass (changeit).
 *  Optional: -Dstandin.accessTokenTtlMillis, -Dstandin.executionDeadlineMillis. */
fun main(args: Array<String>) {
    val server = StandInServer(
        args.getOrNull(0)?.toInt() ?: Integer.getInteger("standin.port", 8443),
        args.getOrNull(1) ?: System.getProperty("pairing.secret") ?: "standin-pairing-secret",
        args.getOrNull(2) ?: System.getProperty("standin.keystore") ?: error("Give the keystore path as third argument or -Dstandin.keystore"),
        args.getOrNull(3) ?: System.getProperty("standin.storepass") ?: "changeit",
    )
    java.lang.Long.getLong("standin.accessTokenTtlMillis")?.let { server.accessTokenTtlMillis = it }
    java.lang.Long.getLong("standin.executionDeadlineMillis")?.let { server.executionDeadlineMillis = it }
    server.start()
    Runtime.getRuntime().addShutdownHook(Thread { server.stop() })
    println("Server stand-in listening on https://localhost:${server.port} (state in memory; stop it with Ctrl+C)")
    Thread.currentThread().join()
}
