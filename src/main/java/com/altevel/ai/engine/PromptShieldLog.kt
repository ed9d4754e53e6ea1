/*
 * Holds one blocked-input record, with an 8-character random id and a creation time in epoch
 * milliseconds.
 */
package com.altevel.ai.engine

import java.util.UUID

data class PromptShieldLog(
    val id: String = UUID.randomUUID().toString().take(8),
    val source: String,
    val contentSnippet: String,
    val techniqueDetected: String,
    val threatLevel: ThreatLevel,
    val actionTaken: String = "BLOCKED",
    val timestamp: Long = System.currentTimeMillis()
)
