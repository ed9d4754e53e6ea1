package com.altevel.ai.data

/**
 * Optional fields stay null when absent; createdAt is kept as an unparsed string.
 */
data class ResearchJob(
  val id: String,
  val targetAgentId: String?,
  val topic: String,
  val status: String,
  val learningSubmissionId: String?,
  val errorCode: String?,
  val createdAt: String
)
