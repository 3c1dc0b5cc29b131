/*
 * Maps each SpO2 value to a beep frequency and writes it into a shared atomic reference that is
 * read elsewhere.
 */
package vet.inpulse.app.acquisition.monitor.viewModels.device

import kotlinx.atomicfu.AtomicRef
import kotlinx.coroutines.flow.FlowCollector

class BeepFrequencyCollector(
    private val beepFrequency: AtomicRef<Double>,
    private val modulator: BeepFrequencySpo2Modulator
) : FlowCollector<Float> {
    override suspend fun emit(value: Float) {
        // Only values above zero reach the modulator; 0f or a negative value takes the no-argument
        // call.
        beepFrequency.value = if (value > 0) {
            modulator.calculateBeepFrequency(value)
        } else {
            // No valid SpO2 reading: use the modulator's default frequency
            modulator.calculateBeepFrequency()
        }
    }
}
