/*
 * Suspends while collecting the SpO2 flow until it completes or the coroutine is cancelled,
 * keeping the shared beep frequency current through BeepFrequencyCollector.
 */
package vet.inpulse.app.acquisition.monitor.viewModels.device

import kotlinx.atomicfu.AtomicRef
import kotlinx.coroutines.flow.Flow

suspend fun collectSpo2Frequency(
    spo2Flow: Flow<Float>,
    beepFrequency: AtomicRef<Double>,
    modulator: BeepFrequencySpo2Modulator
) {
    spo2Flow.collect(BeepFrequencyCollector(beepFrequency, modulator))
}
