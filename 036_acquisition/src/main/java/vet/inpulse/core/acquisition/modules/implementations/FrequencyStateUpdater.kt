/*
 * Publishes smoothed heart rates on each call, which receives a time mark it ignores: it reads the
 * wall clock once, then pushes the ECG and PPG moving-average means into the module's state flows
 * as beats per minute, each tagged with that same time.
 */
package vet.inpulse.core.acquisition.modules.implementations

import kotlin.time.Clock
import kotlin.time.ComparableTimeMark
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import vet.inpulse.core.acquisition.toBpm
import vet.inpulse.core.acquisition.modules.BeatsPerMinute
import vet.inpulse.core.signalprocessing.filters.MovingAverageFilter

internal class FrequencyStateUpdater(
    private val clock: Clock,
    private val module: HrvAcquisitionControllerModuleImpl
): suspend (ComparableTimeMark) -> Unit {
    override suspend fun invoke(timeMark: ComparableTimeMark) {
        // Both streams share this one timestamp, so ECG and PPG readings from the same call carry
        // an identical beatEpochTime.
        val now = clock.now().toEpochMilliseconds()

        updateFrequencyState(now, module, module.cardiacFrequencyFilter, module.ecgCardiacFrequencyStream, tag = "ECG")
        updateFrequencyState(now, module, module.ppgPulseFilter, module.ppgPulseFrequencyStream, tag = "PPG")
    }

    private fun updateFrequencyState(
        now: Long,
        module: HrvAcquisitionControllerModuleImpl,
        filter: MovingAverageFilter,
        outputStream: MutableStateFlow<BeatsPerMinute>,
        tag: String
    ) {
        // Skip until the filter holds enough samples for a meaningful mean
        if (filter.values.size < 3) return

        val state = BeatsPerMinute(
            value = filter.mean.toBpm(),
            beatEpochTime = now
        )

        module.logger.v { "($tag) Updating BPM: $state" }
        // The lambda ignores the previous value and replaces it outright with the new state.
        outputStream.update { state }
    }
}
