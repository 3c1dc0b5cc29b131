package vet.inpulse.app.shared.services.impl

import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.delay

/**
 * Pause of 100 ms used by the BT dongle and USB serial flow.
 */
internal suspend fun pauseBeforeBtDongleAndUsbSerialFlow() = delay(100.toDuration(DurationUnit.MILLISECONDS))
