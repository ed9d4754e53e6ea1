/*
 * Holds one operation's four separate status strings; the current attempt id and deadline may be
 * null.
 */
package com.altevel.ai.data

data class OperationDetail(
    val id: String,
    val toolId: String,
    val approvalStatus: String,
    val executionStatus: String,
    val verificationStatus: String,
    val reconciliationStatus: String,
    val currentExecutionAttemptId: String?,
    val deadlineAt: String?,
)
