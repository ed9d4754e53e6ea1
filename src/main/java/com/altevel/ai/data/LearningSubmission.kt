/*
 * Immutable record of one learning submission; targetAgentId may be null.
 */
package com.altevel.ai.data

data class LearningSubmission(
    val id: String,
    val title: String,
    val sourceType: String,
    val targetAgentId: String?,
    val contentHash: String,
    val createdAt: String,
)
