package com.altevel.ai

object PollingPolicy {
    /**
     * Negative attempts also get the first delay of one second.
     */
    private val sequence = longArrayOf(1_000, 2_000, 3_000, 5_000, 8_000, 13_000, 15_000)

    // Attempts beyond the end of the sequence keep using the last delay.
    fun delayMillis(attempt: Int): Long = sequence[attempt.coerceIn(0, sequence.lastIndex)]
    /**
     * Case-sensitive match; any other status counts as non-terminal.
     */
    fun isTerminal(status: String): Boolean = status in setOf("COMPLETED", "FAILED", "CANCELLED", "OUTCOME_UNKNOWN")
}
