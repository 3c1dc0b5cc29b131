/*
 * Publishes, as produced Compose state, the time left until two hours after the selected
 * anesthesia end, or null when no end is selected.
 */
package vet.inpulse.app.registration.screens.records.anesthetic

import androidx.compose.runtime.ProduceStateScope
import androidx.compose.runtime.State
import kotlin.time.Clock
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.Instant
import kotlin.time.toDuration
import vet.inpulse.miroza.core.util.timeInterval

internal suspend fun ProduceStateScope<Duration?>.remainingDurationToResume(
    selectedAnesthesiaEnd: State<Long?>
) {
    // Recomputed once per second
    timeInterval(1.toDuration(DurationUnit.SECONDS)) {
        // For example, an end at 10:00 gives 12:00; at 11:30 the value is 90 minutes, and it turns
        // negative after 12:00.
        val endInstant = selectedAnesthesiaEnd.value
            ?.let { Instant.fromEpochMilliseconds(it).plus(2.toDuration(DurationUnit.HOURS)) }

        value = endInstant?.minus(Clock.System.now())
    }
}
