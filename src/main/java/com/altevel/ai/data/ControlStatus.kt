/*
 * Immutable snapshot of control flags and counters; defaults describe an unengaged, fully enabled
 * state.
 */
package com.altevel.ai.data

/**
 * As a data class, updates come from copy(), and equality compares every field.
 */
data class ControlStatus(
    val killSwitchEngaged: Boolean = false,
    val toolsEnabled: Boolean = true,
    val networkEnabled: Boolean = true,
    val version: Long = 1L,
    val pendingApprovals: Int = 0,
    val agents: Int = 9,
    val registeredTools: Int = 0,
)
