/*
 * Skips a blank title or content; otherwise submits both trimmed for the selected agent, then
 * refreshes state.
 */
package com.altevel.ai

suspend fun MainViewModel.submitLearning(title: String, content: String) {
    if (title.isBlank() || content.isBlank()) return
    repository.submitLearning(title.trim(), content.trim(), _state.value.selectedAgentId)
    refreshAll()
}
