package com.altevel.ai.data

import com.altevel.ai.data.authorizeRetry as authorizeRetryFromAttempt
import com.altevel.ai.data.createResearch as createResearchJob
import com.altevel.ai.data.createResearchSchedule as createScheduledResearch
import com.altevel.ai.data.pair as pairAndSaveUrl
import com.altevel.ai.data.sendImage as sendAgentImage
import com.altevel.ai.data.sendMessage as sendAgentMessage
import com.altevel.ai.data.submitLearning as submitOwnerLearning
import com.altevel.ai.data.uploadTeachingFile as uploadCheckedTeachingFile
import org.json.JSONObject

/**
 * Thin pass-through: each method hands its arguments unchanged, in the same order, to the matching
 * CyberApiClient call. It adds no caching, retries or error handling, so client exceptions reach
 * callers as they are.
 * Where the client class has a member of the same name, the call goes to the fuller extension
 * (imported under an alias, since a member shadows an extension), with named arguments so each
 * value lands in its own field.
 */
class CyberRepository(private val api: CyberApiClient) {
    suspend fun pair(serverUrl: String, secret: String, deviceName: String) = api.pairAndSaveUrl(serverUrl, secret, deviceName)
    suspend fun status() = api.status()
    suspend fun send(conversationId: String, text: String, agentId: String?, skillId: String?) =
        api.sendAgentMessage(conversationId = conversationId, text = text, targetAgentId = agentId, skillId = skillId)
    suspend fun run(id: String) = api.getAgentRun(id)
    suspend fun operation(id: String) = api.operation(id)
    suspend fun terminateOperation(id: String, reason: String) = api.terminateOperation(id, reason)
    /**
     * The whole OperationDetail goes to the client, not just its id, so every field of the given
     * snapshot is available there.
     */
    suspend fun authorizeRetry(operation: OperationDetail, ownerOverride: Boolean) = api.authorizeRetryFromAttempt(operation, ownerOverride)
    /**
     * The caption may be null. The byte array is passed as the same object, so changing it before
     * the call finishes changes what the client receives. A null caption goes out blank, so the
     * client sends its default prompt.
     */
    suspend fun sendImage(
        conversationId: String,
        caption: String?,
        agentId: String?,
        skillId: String?,
        filename: String,
        mimeType: String,
        bytes: ByteArray
    ) = api.sendAgentImage(conversationId = conversationId, caption = caption.orEmpty(), targetAgentId = agentId, skillId = skillId,
        filename = filename, mimeType = mimeType, bytes = bytes)

    suspend fun uploadTeachingFile(
        title: String,
        agentId: String?,
        filename: String,
        mimeType: String,
        bytes: ByteArray
    ) = api.uploadCheckedTeachingFile(title = title, targetAgentId = agentId, filename = filename, mimeType = mimeType, bytes = bytes)
    suspend fun messages(conversationId: String) = api.conversationMessages(conversationId)
    suspend fun approvals() = api.pendingApprovals()
    suspend fun approve(item: ApprovalItem) = api.approve(item)
    suspend fun reject(item: ApprovalItem, reason: String) = api.reject(item, reason)
    /**
     * The version is forwarded untouched; this layer neither reads nor changes it.
     */
    suspend fun kill(engaged: Boolean, version: Long, reason: String) = api.setKillSwitch(engaged = engaged, expectedVersion = version, reason = reason)
    suspend fun agents() = api.agents()
    suspend fun submitLearning(title: String, content: String, agent: String?) = api.submitOwnerLearning(title, content, agent)
    suspend fun pendingLearning() = api.pendingLearning()
    suspend fun decideLearning(id: String, approve: Boolean, reason: String) = api.decideLearning(id, approve, reason)
    suspend fun skills(agentId: String) = api.skills(agentId)
    suspend fun createSkill(agentId: String, name: String, description: String, instructions: String) = api.createSkill(agentId, name, description, instructions)
    suspend fun setSkillEnabled(agentId: String, skillId: String, enabled: Boolean) = api.setSkillEnabled(agentId, skillId, enabled)
    suspend fun setAgentEnabled(agentId: String, enabled: Boolean) = api.setAgentEnabled(agentId, enabled)
    suspend fun tools() = api.tools()
    suspend fun setToolEnabled(toolId: String, enabled: Boolean) = api.setToolEnabled(toolId, enabled)
    /**
     * Leaving out agentId sends null to the client; nothing is filtered here.
     */
    suspend fun knowledge(agentId: String? = null) = api.knowledge(agentId)
    suspend fun trainAllAgents(topic: String) = api.trainAllAgents(topic)
    suspend fun createResearch(topic: String, agentId: String?) = api.createResearchJob(topic, agentId)
    suspend fun researchJobs() = api.researchJobs()
    suspend fun createResearchSchedule(topic: String, agentId: String?, trainAll: Boolean, intervalHours: Int) =
        api.createScheduledResearch(topic = topic, targetAgentId = agentId, trainAll = trainAll, intervalHours = intervalHours)
    suspend fun researchSchedules() = api.researchSchedules()
    suspend fun setResearchScheduleEnabled(scheduleId: String, enabled: Boolean) = api.setResearchScheduleEnabled(scheduleId, enabled)
    suspend fun runResearchScheduleNow(scheduleId: String) = api.runResearchScheduleNow(scheduleId)
    suspend fun deleteResearchSchedule(scheduleId: String) = api.deleteResearchSchedule(scheduleId)
    suspend fun telegramStatus() = api.telegramStatus()
    suspend fun telegramTest(message: String) = api.telegramTest(message)
    /**
     * Runs the client's refresh flow, which replaces the stored access and refresh tokens.
     */
    suspend fun rotateToken() = api.refreshTokens()
}
