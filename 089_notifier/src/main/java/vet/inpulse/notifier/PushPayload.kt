/*
 * Turns push payload strings into Notification or Retraction objects with notificationsJson,
 * giving null when decoding fails.
 */
package vet.inpulse.notifier

import kotlinx.serialization.decodeFromString

/**
 * runCatching turns any decoding exception, such as malformed JSON, into null instead of throwing.
 */
fun parsePushPayload(payload: String): Notification? = runCatching {
    notificationsJson.decodeFromString<Notification>(payload)
}.getOrNull()

fun parseRetractionPayload(payload: String): Retraction? = runCatching {
    notificationsJson.decodeFromString<Retraction>(payload)
}.getOrNull()
