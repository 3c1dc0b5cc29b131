/*
 * Converts each upstream epoch-millisecond timestamp into the period between it and the current
 * moment, and passes null through unchanged.
 */
package vet.inpulse.app.registration.viewModels.patients

import kotlin.time.Clock
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.shared.utils.YearMonthDay
import vet.inpulse.shared.utils.getPeriodBetween

internal class PeriodBetweenFlow(private val previous: Flow<Long?>) : Flow<YearMonthDay?> {
    override suspend fun collect(collector: FlowCollector<YearMonthDay?>) {
        previous.collect { p ->
            val value: YearMonthDay? = p?.let {
                // The current time is read again for each value, so the same timestamp can give a
                // different period when it arrives later.
                getPeriodBetween(p, Clock.System.now().toEpochMilliseconds())
            }
            collector.emit(value)
        }
    }
}
