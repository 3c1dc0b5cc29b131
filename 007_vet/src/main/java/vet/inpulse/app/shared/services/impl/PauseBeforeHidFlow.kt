package vet.inpulse.app.shared.services.impl

import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.delay

/**
 * Pause of 100 ms used by the HID flow.
 */
internal suspend fun pauseBeforeHidFlow() = delay(100.toDuration(DurationUnit.MILLISECONDS))
