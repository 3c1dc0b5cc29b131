/*
 * Formats each nullable Duration as a minutes:seconds string for display, passing null through as
 * null.
 */
package vet.inpulse.app.acquisition.monitor.viewModels.device

import kotlin.time.Duration

class PrepareTimeToNextMeasurementFlowCollector<T>(
    private val downstream: kotlinx.coroutines.flow.FlowCollector<String?>
) : kotlinx.coroutines.flow.FlowCollector<T> {
    /**
     * toComponents splits the duration into whole minutes and leftover seconds: 125 seconds gives
     * 2 and 5, padded to "2:05". Minutes are not wrapped into hours, so 90 minutes shows as
     * "90:00".
     */
    override suspend fun emit(value: T) {
        @Suppress("UNCHECKED_CAST")
        val next = value as Duration?
        val nextString = next?.toComponents { minutes, seconds, _ ->
            "$minutes:${seconds.toString().padStart(2, '0')}"
        }
        downstream.emit(nextString)
    }
}
