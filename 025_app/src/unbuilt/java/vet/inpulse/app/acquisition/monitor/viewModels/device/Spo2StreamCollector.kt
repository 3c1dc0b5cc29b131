/*
 * Feeds every value of the SpO2 stream into a Spo2Collector that shares the same three atomic
 * references.
 */
package vet.inpulse.app.acquisition.monitor.viewModels.device

import kotlinx.atomicfu.AtomicRef
import kotlinx.coroutines.flow.Flow

internal class Spo2StreamCollector(
    private val spo2Stream: Flow<Float>,
    private val lastSpo2: AtomicRef<Float>,
    private val modulatorRef: AtomicRef<BeepFrequencySpo2Modulator>,
    private val frequency: AtomicRef<Double>,
) {
    suspend fun run() {
        // Suspends for the stream's lifetime.
        spo2Stream.collect(Spo2Collector(lastSpo2, modulatorRef, frequency))
    }
}
