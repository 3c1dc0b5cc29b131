/*
 * Records each SpO2 reading, then recomputes the beep frequency from it.
 */
package vet.inpulse.app.acquisition.monitor.viewModels.device

import kotlinx.atomicfu.AtomicRef
import kotlinx.coroutines.flow.FlowCollector

internal class Spo2Collector(
    private val lastSpo2: AtomicRef<Float>,
    private val modulatorRef: AtomicRef<BeepFrequencySpo2Modulator>,
    private val frequency: AtomicRef<Double>,
) : FlowCollector<Float> {
    override suspend fun emit(value: Float) {
        // Stored first so that recomputeFrequency, which is given lastSpo2, sees this reading.
        lastSpo2.value = value
        recomputeFrequency(modulatorRef, lastSpo2, frequency)
    }
}
