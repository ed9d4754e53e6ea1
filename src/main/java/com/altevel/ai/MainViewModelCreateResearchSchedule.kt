/*
 * Skips blank topics; otherwise schedules research, passing a null agent when trainAll is set,
 * then refreshes state.
 */
package com.altevel.ai

suspend fun MainViewModel.createResearchSchedule(topic: String, trainAll: Boolean, intervalHours: Int) {
    if (topic.isBlank()) return
    repository.createResearchSchedule(topic.trim(), if (trainAll) null else _state.value.selectedAgentId, trainAll, intervalHours)
    refreshAll()
}
