package com.altevel.ai.data

/**
 * agentScope may be null; data-class equality compares all nine fields, including version.
 */
data class KnowledgeItem(
    val id: String,
    val version: Int,
    val agentScope: String?,
    val title: String,
    val sourceType: String,
    val contentHash: String,
    val contentPreview: String,
    val approvedAt: String,
    val trustScore: Double,
)
