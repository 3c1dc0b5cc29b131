/*
 * Turns ECG and PPG peak timestamps into smoothed beat-to-beat intervals and publishes heart and
 * pulse rate streams. Each stream runs its own coroutine. Non-null peaks become intervals between
 * consecutive peaks, are checked against the species, and are added to a moving-average filter. A
 * null peak marks an interruption: it clears that filter and resets its rate stream. A one-second
 * timer in the same scope hands the clock and this module to FrequencyStateUpdater.
 */
package vet.inpulse.core.acquisition.modules.implementations

import kotlin.time.Clock
import kotlin.time.Duration.Companion.seconds
import kotlin.time.ExperimentalTime
import kotlinx.atomicfu.atomic
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.datetime.asTimeSource
import vet.inpulse.core.acquisition.acquisitionLogModule
import vet.inpulse.core.acquisition.isPulseIntervalOk
import vet.inpulse.core.acquisition.modules.BeatsPerMinute
import vet.inpulse.core.acquisition.modules.HrvAcquisitionControllerModule
import vet.inpulse.core.acquisition.utils.coroutines.deltasLong
import vet.inpulse.core.models.model.KnownSpecies
import vet.inpulse.core.signalprocessing.filters.MovingAverageFilter
import vet.inpulse.miroza.core.util.timeInterval
import vet.inpulse.shared.log.LoggerInterface

@OptIn(ExperimentalTime::class)
internal class HrvAcquisitionControllerModuleImpl(
    scope: CoroutineScope,
    ecgPeakStream: Flow<Long?>,
    ppgPeakStream: Flow<Long?>,
    species: KnownSpecies,
    clock: Clock = Clock.System,
) : HrvAcquisitionControllerModule {
    internal val logger: LoggerInterface = acquisitionLogModule.getLogger("HRV-Controller")
    /**
     * The collectors below never write these streams. They only replace them with a fresh
     * clock-stamped value after an interruption.
     */
    override val ecgCardiacFrequencyStream = MutableStateFlow<BeatsPerMinute>(BeatsPerMinute.timeFromClock(clock))
    override val ppgPulseFrequencyStream = MutableStateFlow<BeatsPerMinute>(BeatsPerMinute.timeFromClock(clock))

    /**
     * Built with 6. Each value it receives is an interval in milliseconds, as a Float. It is
     * shared between its collector coroutine, which adds to it and clears it, and the per-second
     * updater.
     */
    internal val ppgPulseFilter = MovingAverageFilter(6)
    internal val cardiacFrequencyFilter = MovingAverageFilter(6)

    init {
        // Feeds only the peak-to-peak intervals that are plausible for the species
        suspend fun Flow<Long?>.collectDeltaIfIntervalIsOk(op: (Long) -> Unit) {
            // Nulls are dropped before intervals are taken, so an interruption never reaches the
            // filter as a value.
            this.filterNotNull().deltasLong()
                .filter { delta -> species.isPulseIntervalOk(delta) }
                .collect { op(it) }
        }

        var lastEcgPeak by atomic<Long?>(null)
        var lastPpgPeak by atomic<Long?>(null)

        scope.launch {
            // Because of distinctUntilChanged, a run of nulls resets the filter only once, and a
            // repeated timestamp is dropped before intervals are computed. The PPG collector below
            // has no such step.
            ecgPeakStream.distinctUntilChanged().onEach { peak ->
                if (peak == null) {
                    logger.v { "Resetting HRV filter due to null value on ecgPeakStream" }
                    cardiacFrequencyFilter.clear()
                    ecgCardiacFrequencyStream.update { BeatsPerMinute.timeFromClock(clock) } // reset to 0 on interruption
                }
                lastEcgPeak = if (peak != null) clock.now().toEpochMilliseconds() else null
            }.collectDeltaIfIntervalIsOk { delta ->
                cardiacFrequencyFilter.add(delta.toFloat())
            }
        }
        scope.launch {
            ppgPeakStream.onEach { peak ->
                if (peak == null) {
                    logger.v { "Resetting HRV filter due to null value on ppgPeakStream" }
                    ppgPulseFilter.clear()
                    ppgPulseFrequencyStream.update { BeatsPerMinute.timeFromClock(clock) } // reset to 0 on interruption
                }
                lastPpgPeak = if (peak != null) clock.now().toEpochMilliseconds() else null
            }.collectDeltaIfIntervalIsOk { delta ->
                ppgPulseFilter.add(delta.toFloat())
            }
        }
        // The timer gets the same clock as a time source, so the ticks follow the injected clock
        // rather than the real system time.
        scope.timeInterval(
            interval = 1.seconds,
            timeSource = clock.asTimeSource(),
            block = FrequencyStateUpdater(clock, this@HrvAcquisitionControllerModuleImpl),
        )
    }
}
