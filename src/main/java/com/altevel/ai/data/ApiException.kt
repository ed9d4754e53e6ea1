/*
 * Exception carrying a numeric status, an error code and a message; retryable defaults to false.
 */
package com.altevel.ai.data

class ApiException(
    val status: Int,
    val code: String,
    override val message: String,
    val retryable: Boolean = false,
) : Exception(message)
