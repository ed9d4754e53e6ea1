package com.altevel.ai.engine

/**
 * Severity of a finding, from CRITICAL down to INFO (a passed check).
 */
enum class ThreatLevel {
    CRITICAL,
    HIGH,
    MEDIUM,
    LOW,
    INFO,
}
