/*
 * Skips blank topics; otherwise trains every agent on the trimmed topic, then refreshes state.
 */
package com.altevel.ai

suspend fun MainViewModel.trainAllAgents(topic: String) {
    if (topic.isBlank()) return
    repository.trainAllAgents(topic.trim())
    refreshAll()
}
