/*
 * Value type for a skill linked to an agent through agentId, with instructions and an enabled
 * flag.
 */
package com.altevel.ai.data

data class AgentSkill(
    val id: String,
    val agentId: String,
    val name: String,
    val description: String,
    val instructions: String,
    val enabled: Boolean,
)
