/*
 * Formats each Duration it receives as minutes and seconds, then forwards the text to the
 * downstream collector.
 */
package vet.inpulse.app.acquisition.monitor.viewModels.device

import kotlin.text.padStart
import kotlin.time.Duration

import kotlinx.coroutines.flow.FlowCollector

internal class TotalRecordedTimeCollector<T>(
    private val downstream: FlowCollector<String>
): FlowCollector<T> {
    override suspend fun emit(value: T) {
        // T must really be a Duration at runtime, or this cast throws.
        val time = value as Duration

        // Formats the duration as "mm:ss".
        val min = time.inWholeMinutes.toString().padStart(2, '0')
        val sec = (time.inWholeSeconds % 60).toString().padStart(2, '0')

        val string = "$min:$sec"

        downstream.emit(string)
    }
}
