/*
 * Holds the four session values that are stored together as one encrypted entry.
 */
package com.altevel.ai.data

data class SessionTokens(
  val deviceId: String,
  val accessToken: String,
  val refreshToken: String,
  val refreshExpiresAt: String
)
