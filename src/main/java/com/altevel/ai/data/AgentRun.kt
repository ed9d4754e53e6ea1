/*
 * Value type for a run's status, its operation ids, and nullable active operation, result text and
 * error code.
 */
package com.altevel.ai.data

data class AgentRun(
    val id: String,
    val status: String,
    val activeOperationId: String?,
    val operationIds: List<String>,
    val resultText: String?,
    val errorCode: String?,
)
