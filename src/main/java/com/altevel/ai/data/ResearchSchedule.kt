/*
 * Describes a recurring research run: its topic, one target agent or all agents, its interval, and
 * its next and last run times.
 */
package com.altevel.ai.data

data class ResearchSchedule(
  val id: String,
  val targetAgentId: String?,
  val topic: String,
  val trainAllAgents: Boolean,
  val intervalHours: Int,
  val enabled: Boolean,
  val nextRunAt: String,
  val lastRunAt: String?
)
