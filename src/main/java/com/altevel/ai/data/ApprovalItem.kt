/*
 * Value type for an approval record of an operation's tool call, with requester, raw input JSON,
 * status, and nullable nonce and expiry.
 */
package com.altevel.ai.data

data class ApprovalItem(
    val operationId: String,
    val toolId: String,
    val requestedBy: String,
    val nonce: String?,
    val expiresAt: String?,
    val inputJson: String,
    val status: String,
)
