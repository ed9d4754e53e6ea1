/*
 * Immutable value pairing a configured flag with an integer recentEvents value.
 */
package com.altevel.ai.data

data class TelegramStatus(
    val configured: Boolean,
    val recentEvents: Int,
)
