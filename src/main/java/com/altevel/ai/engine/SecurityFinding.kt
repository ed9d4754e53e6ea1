package com.altevel.ai.engine

/**
 * One result of a scan or audit. mitreIds, metadata, relatedIps and tags default to empty, since
 * not every caller has them.
 */
data class SecurityFinding(
    val title: String,
    val description: String,
    val threatLevel: ThreatLevel,
    val source: String,
    val mitreIds: List<String> = emptyList(),
    val metadata: Map<String, List<String>> = emptyMap(),
    val confidence: Float,
    val relatedIps: List<String> = emptyList(),
    val tags: List<String> = emptyList(),
)
