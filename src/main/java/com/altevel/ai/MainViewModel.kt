/*
 * Keeps all screen data in one MutableStateFlow of MainUiState and exposes it read-only to the UI.
 * Every user action goes through launchAction, which starts a coroutine in viewModelScope and
 * wraps it in runAction, so busy and error are handled in one place. Most actions call one
 * repository method and then refresh, which reloads every list and applies them in a single
 * update. autoPair must succeed before chat works, since it sets conversationId, which messages,
 * send and sendImage use; until then it is empty.
 */
package com.altevel.ai

import android.os.Build
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.altevel.ai.createResearch as createResearchNow
import com.altevel.ai.createResearchSchedule as createResearchScheduleNow
import com.altevel.ai.data.AgentInfo
import com.altevel.ai.data.AgentRun
import com.altevel.ai.data.AgentSkill
import com.altevel.ai.data.ApprovalItem
import com.altevel.ai.data.ChatMessage
import com.altevel.ai.data.ControlStatus
import com.altevel.ai.data.CyberRepository
import com.altevel.ai.data.KnowledgeItem
import com.altevel.ai.data.LearningSubmission
import com.altevel.ai.data.OperationDetail
import com.altevel.ai.data.ResearchJob
import com.altevel.ai.data.ResearchSchedule
import com.altevel.ai.data.SecureTokenStore
import com.altevel.ai.data.TelegramStatus
import com.altevel.ai.data.ToolInfo
import com.altevel.ai.engine.PromptShieldEngine
import com.altevel.ai.submitLearning as submitLearningNow
import com.altevel.ai.trainAllAgents as trainAllAgentsNow
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * One immutable snapshot of everything the screens show; a fresh instance is the logged-out state.
 */
data class MainUiState(
    val paired: Boolean = false,
    val busy: Boolean = false,
    val error: String? = null,
    val connectionNote: String? = null,
    val status: ControlStatus = ControlStatus(),
    val agents: List<AgentInfo> = emptyList(),
    val selectedAgentId: String? = null,
    val skills: List<AgentSkill> = emptyList(),
    val selectedSkillId: String? = null,
    val messages: List<ChatMessage> = emptyList(),
    val currentRun: AgentRun? = null,
    val currentOperation: OperationDetail? = null,
    val approvals: List<ApprovalItem> = emptyList(),
    val tools: List<ToolInfo> = emptyList(),
    val telegram: TelegramStatus? = null,
    val researchSchedules: List<ResearchSchedule> = emptyList(),
    val researchJobs: List<ResearchJob> = emptyList(),
    val pendingLearning: List<LearningSubmission> = emptyList(),
    val knowledge: List<KnowledgeItem> = emptyList(),
)

/**
 * The plain (non-suspend) actions launch in viewModelScope through runAction, so a failure only
 * sets error and skips the rest of that action, including its refresh.
 */
class MainViewModel(internal val repository: CyberRepository, private val store: SecureTokenStore) : ViewModel() {
    internal val _state = MutableStateFlow(MainUiState())
    val state: StateFlow<MainUiState> = _state.asStateFlow()

    // Actions overlap (a learning action launches its own refresh), so busy counts them. Every
    // caller runs on the main thread.
    private var running = 0

    // The app's single conversation, named after the paired device.
    private var conversationId = ""

    /** Busy while block runs; a failure's message goes to error. Cancellation is rethrown. */
    suspend fun runAction(block: suspend () -> Unit) {
        // The counter, not a flag, drives busy: with two actions running, the first to finish
        // leaves running at 1, so busy stays true until the second ends.
        running++
        _state.update { it.copy(busy = running > 0) }
        try {
            block()
        } catch (e: CancellationException) {
            // A cancelled coroutine, for example when viewModelScope ends, must neither show up as
            // an error nor be swallowed.
            throw e
        } catch (e: Exception) {
            // An exception without a message shows its class name, such as IllegalStateException.
            _state.update { it.copy(error = e.message ?: e.javaClass.simpleName) }
        } finally {
            // finally runs on success, failure and cancellation alike, so the counter always
            // returns to its prior value.
            running--
            _state.update { it.copy(busy = running > 0) }
        }
    }

    private fun launchAction(block: suspend () -> Unit) {
        viewModelScope.launch { runAction(block) }
    }

    /** A stored session skips pairing; otherwise pairs with the configured server and secret. */
    fun autoPair() = launchAction {
        // A retry starts without the last attempt's error.
        _state.update { it.copy(error = null) }
        // If loadTokens returns null, the server is paired with the build's URL and secret, naming
        // the device by Build.MODEL; a failure here leaves paired false and the error is shown.
        val tokens = store.loadTokens()
            ?: repository.pair(BuildConfig.SERVER_URL, BuildConfig.PAIRING_SECRET, Build.MODEL)
        // Set before refresh, because refresh loads messages for this id.
        conversationId = tokens.deviceId
        _state.update { it.copy(paired = true, connectionNote = "Connected to ${store.baseUrl() ?: BuildConfig.SERVER_URL}") }
        // paired is already true here, so a failing refresh only sets error and does not undo
        // pairing.
        refresh()
    }

    fun refreshAll() = launchAction { refresh() }

    fun refreshMessages() = launchAction { loadMessages() }

    fun clearError() = _state.update { it.copy(error = null) }

    fun selectAgent(id: String?) {
        // The old agent's skills and skill choice are dropped at once, so they never show under
        // the new agent.
        _state.update { it.copy(selectedAgentId = id, selectedSkillId = null, skills = emptyList()) }
        // With null, no skills are requested and the list stays empty.
        if (id != null) launchAction {
            val skills = repository.skills(id)
            // A later selection wins over skills that arrive late.
            _state.update { if (it.selectedAgentId == id) it.copy(skills = skills) else it }
        }
    }

    fun selectSkill(id: String?) = _state.update { it.copy(selectedSkillId = id) }

    /** PromptShield blocks injected text before anything is sent; passing text is sanitized. */
    fun sendMessage(text: String) = launchAction {
        // Blank text returns before any request, though busy is still set briefly.
        if (text.isBlank()) return@launchAction
        // A non-null scan result aborts the action: runAction shows the technique name as the
        // error and nothing reaches the server.
        PromptShieldEngine.scanCommand(text)?.let { throw SecurityException(it.techniqueDetected) }
        // One snapshot, so agent and skill come from the same moment even if the user changes them
        // while sending.
        val s = _state.value
        // send returns a run id; followRun keeps this action busy until that run is terminal.
        followRun(repository.send(conversationId, PromptShieldEngine.sanitizeInput(text), s.selectedAgentId, s.selectedSkillId))
    }

    /** Throws on failure; callers wrap it in runAction. */
    suspend fun sendImage(bytes: ByteArray, filename: String, mimeType: String, caption: String?) {
        val s = _state.value
        followRun(repository.sendImage(conversationId, caption, s.selectedAgentId, s.selectedSkillId, filename, mimeType, bytes))
    }

    // Polls the run until it is terminal, keeping it and its operation in state, then reloads the
    // conversation.
    private suspend fun followRun(runId: String) {
        var attempt = 0
        while (true) {
            val run = repository.run(runId)
            // The active operation is preferred, else the last listed one; with neither,
            // currentOperation becomes null.
            val operation = (run.activeOperationId ?: run.operationIds.lastOrNull())?.let { repository.operation(it) }
            _state.update { it.copy(currentRun = run, currentOperation = operation) }
            // The loop ends only on a terminal status, a thrown error or cancellation; attempt
            // counts 0, 1, 2 and each wait is PollingPolicy.delayMillis of that count.
            if (PollingPolicy.isTerminal(run.status)) break
            delay(PollingPolicy.delayMillis(attempt++))
        }
        loadMessages()
    }

    fun setKillSwitch(engaged: Boolean) = launchAction {
        // The status version read from state goes with the request; refresh then loads the new
        // status and its version.
        repository.kill(engaged, _state.value.status.version, if (engaged) "Engaged from the Android app" else "Released from the Android app")
        refresh()
    }

    fun terminateCurrentOperation() = launchAction {
        // Without a current operation there is nothing to terminate and no request is made.
        val operation = _state.value.currentOperation ?: return@launchAction
        repository.terminateOperation(operation.id, "Terminated by the owner from the Android app")
        refresh()
    }

    fun authorizeCurrentRetry(ownerOverride: Boolean) = launchAction {
        val operation = _state.value.currentOperation ?: return@launchAction
        repository.authorizeRetry(operation, ownerOverride)
        refresh()
    }

    // The suspend extensions of the same names hold these actions' bodies (imported under aliases,
    // since a member shadows an extension).
    fun submitLearning(title: String, content: String) = launchAction { submitLearningNow(title, content) }

    fun createResearch(topic: String) = launchAction { createResearchNow(topic) }

    fun trainAllAgents(topic: String) = launchAction { trainAllAgentsNow(topic) }

    fun createResearchSchedule(topic: String, trainAll: Boolean, intervalHours: Int) =
        launchAction { createResearchScheduleNow(topic, trainAll, intervalHours) }

    fun toggleResearchSchedule(schedule: ResearchSchedule) = launchAction {
        // Sends the opposite of the enabled flag as the UI last saw it, so the schedule passed in
        // must be current.
        repository.setResearchScheduleEnabled(schedule.id, !schedule.enabled)
        refresh()
    }

    fun runResearchScheduleNow(id: String) = launchAction {
        repository.runResearchScheduleNow(id)
        refresh()
    }

    fun deleteResearchSchedule(id: String) = launchAction {
        repository.deleteResearchSchedule(id)
        refresh()
    }

    fun approveLearning(id: String) = launchAction {
        repository.decideLearning(id, true, "Approved by the owner")
        refresh()
    }

    fun rejectLearning(id: String) = launchAction {
        repository.decideLearning(id, false, "Rejected by the owner")
        refresh()
    }

    fun approve(item: ApprovalItem) = launchAction {
        repository.approve(item)
        refresh()
    }

    fun reject(item: ApprovalItem, reason: String) = launchAction {
        repository.reject(item, reason)
        refresh()
    }

    fun setAgentEnabled(agentId: String, enabled: Boolean) = launchAction {
        repository.setAgentEnabled(agentId, enabled)
        refresh()
    }

    fun setSkillEnabled(skill: AgentSkill, enabled: Boolean) = launchAction {
        repository.setSkillEnabled(skill.agentId, skill.id, enabled)
        refresh()
    }

    fun setToolEnabled(toolId: String, enabled: Boolean) = launchAction {
        repository.setToolEnabled(toolId, enabled)
        refresh()
    }

    /** For the selected agent; nothing is sent without one or with a blank name. */
    fun createSkill(name: String, description: String, instructions: String) = launchAction {
        // Returns without a request or error when no agent is selected or the name is blank; all
        // three texts are trimmed before sending.
        val agentId = _state.value.selectedAgentId ?: return@launchAction
        if (name.isBlank()) return@launchAction
        repository.createSkill(agentId, name.trim(), description.trim(), instructions.trim())
        refresh()
    }

    fun telegramTest(message: String) = launchAction {
        repository.telegramTest(message)
        refresh()
    }

    /**
     * Unlike most actions, no refresh follows.
     */
    fun rotateToken() = launchAction { repository.rotateToken() }

    /** Clears the stored session and returns to a fresh, unpaired state (ConnectingScreen). */
    fun logout() = launchAction {
        // Tokens are cleared first, so the next autoPair finds none and pairs again.
        store.clearTokens()
        // Replacing the whole state also sets busy false while this action still runs; runAction's
        // finally recomputes it from the counter.
        _state.value = MainUiState()
    }

    private suspend fun loadMessages() {
        val messages = repository.messages(conversationId)
        _state.update { it.copy(messages = messages) }
    }

    private suspend fun refresh() {
        // Captured before the requests, so skills fetched for this agent are applied only if the
        // selection is still the same at the end.
        val agentId = _state.value.selectedAgentId
        // Requests run one after another; if any throws, nothing from this refresh is applied,
        // because the single update comes last.
        val status = repository.status()
        val agents = repository.agents()
        val approvals = repository.approvals()
        val tools = repository.tools()
        val telegram = repository.telegramStatus()
        val schedules = repository.researchSchedules()
        val jobs = repository.researchJobs()
        val pending = repository.pendingLearning()
        val knowledge = repository.knowledge(agentId)
        val skills = agentId?.let { repository.skills(it) }.orEmpty()
        val messages = repository.messages(conversationId)
        val operation = _state.value.currentOperation?.let { repository.operation(it.id) }
        _state.update {
            it.copy(
                status = status, agents = agents, approvals = approvals, tools = tools, telegram = telegram,
                researchSchedules = schedules, researchJobs = jobs, pendingLearning = pending, knowledge = knowledge,
                skills = if (it.selectedAgentId == agentId) skills else it.skills, messages = messages,
                currentOperation = operation ?: it.currentOperation,
            )
        }
    }
}
