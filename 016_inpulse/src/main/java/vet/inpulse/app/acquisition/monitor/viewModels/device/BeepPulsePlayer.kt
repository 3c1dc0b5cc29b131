package vet.inpulse.app.acquisition.monitor.viewModels.device

import kotlinx.atomicfu.AtomicRef
import kotlinx.coroutines.flow.FlowCollector
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import vet.inpulse.app.beeper.Beeper
import vet.inpulse.core.acquisition.modules.BeepSource

/**
 * Plays a beep sound when a filtered beep event occurs.
 * Uses the current peak frequency to generate the sound at 40ms duration.
 */
class BeepPulsePlayer(
    private val beeper: Beeper,
    private val peakFrequency: AtomicRef<Double>
) : FlowCollector<Triple<BeepSource, Boolean, Boolean>> {
    override suspend fun emit(value: Triple<BeepSource, Boolean, Boolean>) {
        // Read at emit time, so the beep uses the latest peak frequency rather than the one
        // current when the event was produced.
        val frequency = peakFrequency.value
        // The beep source and flags in the value are ignored here; filtering happens upstream.
        beeper.beep(frequency, 40.toDuration(DurationUnit.MILLISECONDS))
    }
}
