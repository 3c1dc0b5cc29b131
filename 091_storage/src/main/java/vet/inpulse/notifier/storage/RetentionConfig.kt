package vet.inpulse.notifier.storage

import kotlin.time.Duration.Companion.days

/** Retention caps for stored notifications: maximum row count and maximum age in milliseconds. */
data class RetentionConfig(
    val maxCount: Int = 1000,
    val maxAgeMs: Long = 30.days.inWholeMilliseconds,
)
