/*
 * Plays a 40 ms beep at the current shared frequency each time the beep source flow emits; the
 * emitted source does not change the pitch or length.
 */
package vet.inpulse.app.acquisition.monitor.viewModels.device

import kotlinx.atomicfu.AtomicRef
import kotlinx.coroutines.flow.FlowCollector
import kotlin.time.Duration.Companion.milliseconds
import vet.inpulse.app.beeper.Beeper
import vet.inpulse.core.acquisition.modules.BeepSource

class BeepOnSourceChangeCollector(
    private val beeper: Beeper, private val beepFrequency: AtomicRef<Double>
) : FlowCollector<BeepSource> {
    override suspend fun emit(value: BeepSource) {
        beeper.beep(beepFrequency.value, 40.milliseconds)
    }
}
