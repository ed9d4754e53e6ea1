/*
 * Skips blank topics; otherwise creates research for the selected agent, then refreshes state.
 */
package com.altevel.ai

suspend fun MainViewModel.createResearch(topic: String) {
    if (topic.isBlank()) return
    repository.createResearch(topic.trim(), _state.value.selectedAgentId)
    refreshAll()
}
