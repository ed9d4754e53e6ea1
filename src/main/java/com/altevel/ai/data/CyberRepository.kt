package com.altevel.ai.data

import org.json.JSONObject

/**
 * Thin pass-through: each method hands its arguments unchanged, in the same order, to the matching
 * CyberApiClient call. It adds no caching, retries or error handling, so client exceptions reach
 * callers as they are.
 */
class CyberRepository(private val api: CyberApiClient) {
    suspend fun pair(serverUrl: String, secret: String, deviceName: String) = api.pair(serverUrl, secret, deviceName)
    suspend fun status() = api.status()
    suspend fun send(conversationId: String, text: String, agentId: String, skillId: String?) = api.sendMessage(conversationId, text, agentId, skillId)
    suspend fun run(id: String) = api.getAgentRun(id)
    suspend fun operation(id: String) = api.operation(id)
    suspend fun terminateOperation(id: String, reason: String) = api.terminateOperation(id, reason)
    /**
     * The whole OperationDetail goes to the client, not just its id, so every field of the given
     * snapshot is available there.
     */
    suspend fun authorizeRetry(operation: OperationDetail, ownerOverride: Boolean) = api.authorizeRetry(operation, ownerOverride)
    /**
     * The caption may be null. The byte array is passed as the same object, so changing it before
     * the call finishes changes what the client receives.
     */
    suspend fun sendImage(
        conversationId: String,
        caption: String?,
        agentId: String,
        skillId: String?,
        filename: String,
        mimeType: String,
        bytes: ByteArray
    ) = api.sendImage(conversationId, caption, agentId, skillId, filename, mimeType, bytes)

    suspend fun uploadTeachingFile(
        title: String,
        agentId: String,
        filename: String,
        mimeType: String,
        bytes: ByteArray
    ) = api.uploadTeachingFile(title, agentId, filename, mimeType, bytes)
    suspend fun messages(conversationId: String) = api.conversationMessages(conversationId)
    suspend fun approvals() = api.pendingApprovals()
    suspend fun approve(item: ApprovalItem) = api.approve(item)
    suspend fun reject(item: ApprovalItem, reason: String) = api.reject(item, reason)
    /**
     * The version is forwarded untouched; this layer neither reads nor changes it.
     */
    suspend fun kill(engaged: Boolean, version: Long, reason: String) = api.setKillSwitch(engaged, version, reason)
    suspend fun agents() = api.agents()
    suspend fun submitLearning(title: String, content: String, agent: String) = api.submitLearning(title, content, agent)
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
    suspend fun createResearch(topic: String, agentId: String?) = api.createResearch(topic, agentId)
    suspend fun researchJobs() = api.researchJobs()
    suspend fun createResearchSchedule(topic: String, agentId: String?, trainAll: Boolean, intervalHours: Int) = api.createResearchSchedule(topic, agentId, trainAll, intervalHours)
    suspend fun researchSchedules() = api.researchSchedules()
    suspend fun setResearchScheduleEnabled(scheduleId: String, enabled: Boolean) = api.setResearchScheduleEnabled(scheduleId, enabled)
    suspend fun telegramStatus() = api.telegramStatus()
    suspend fun telegramTest(message: String) = api.telegramTest(message)
}
