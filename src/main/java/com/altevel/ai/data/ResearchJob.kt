package com.altevel.ai.data

/**
 * Optional fields stay null when absent (sources empty); createdAt is kept as an unparsed string.
 */
data class ResearchJob(
  val id: String,
  val targetAgentId: String?,
  val topic: String,
  val status: String,
  val learningSubmissionId: String?,
  val errorCode: String?,
  val createdAt: String,
  val searchStatus: String? = null,
  val sources: List<ResearchSource> = emptyList()
) {
  val sourceCount: Int get() = sources.size
}

data class ResearchSource(val index: Int, val title: String, val status: String, val url: String)
