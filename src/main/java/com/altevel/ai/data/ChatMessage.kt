/*
 * Value type for one chat message with sender, content type, content and creation time;
 * operationId defaults to null.
 */
package com.altevel.ai.data

data class ChatMessage(
    val id: String,
    val senderType: String,
    val senderId: String,
    val contentType: String,
    val content: String,
    val createdAt: String,
    val operationId: String? = null,
)
