/*
 * Immutable value record holding an id, a description and three boolean flags.
 */
package com.altevel.ai.data

data class ToolInfo(
    val id: String,
    val description: String,
    val stateChanging: Boolean,
    val networkRequired: Boolean,
    val enabled: Boolean,
)
