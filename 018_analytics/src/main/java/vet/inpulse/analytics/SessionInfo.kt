/*
 * Pairs a session key string with an Instant stored as sessionId.
 */
package vet.inpulse.analytics

import kotlin.time.Instant

data class SessionInfo(
  val sessionKey: String,
  val sessionId: Instant,
)
