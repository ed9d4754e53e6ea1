/*
 * Skips a blank title or empty bytes; otherwise uploads the file for the selected agent, then
 * refreshes state.
 */
package com.altevel.ai

suspend fun MainViewModel.uploadTeachingFile(title: String, bytes: ByteArray, filename: String, mimeType: String) {
    if (title.isBlank() || bytes.isEmpty()) return
    repository.uploadTeachingFile(title.trim(), _state.value.selectedAgentId, filename, mimeType, bytes)
    refreshAll()
}
