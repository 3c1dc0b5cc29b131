/*
 * Turns a stream of optional timestamps into optional year-month-day periods, measuring each
 * against the clock at the moment it is emitted.
 */
package vet.inpulse.app.registration.viewModels.patients

import kotlin.time.Clock

import kotlinx.coroutines.flow.FlowCollector

import vet.inpulse.shared.utils.YearMonthDay
import vet.inpulse.shared.utils.getPeriodBetween

// Maps an epoch-millis timestamp to the period elapsed until now.
class PeriodBetweenCollector(
    private val downstream: FlowCollector<YearMonthDay?>
) : FlowCollector<Long?> {

    override suspend fun emit(value: Long?) {
        // Null passes straight through, so getPeriodBetween only ever sees a real timestamp.
        val period = if (value == null) {
            null
        } else {
            // Now is read on every emit, so the same timestamp yields a longer period later.
            getPeriodBetween(value, Clock.System.now().toEpochMilliseconds())
        }
        downstream.emit(period)
    }
}
