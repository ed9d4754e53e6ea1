/*
 * Value type holding an agent's id, name, mission, enabled flag and allowed tool names.
 */
package com.altevel.ai.data

data class AgentInfo(
    val id: String,
    val name: String,
    val mission: String,
    val enabled: Boolean,
    val allowedTools: List<String>,
)
