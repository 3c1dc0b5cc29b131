/*
 * Recomputes the beep frequency from the audio configuration, handing the shared SpO2, modulator
 * and frequency references to FrequencyRecomputeCollector.
 */
package vet.inpulse.app.acquisition.monitor.viewModels.device

import kotlinx.atomicfu.AtomicRef
import kotlinx.coroutines.flow.distinctUntilChanged

internal class BeepFrequencyUpdater(
    private val viewModel: MonitorAcquisitionDeviceViewModel,
    private val modulatorRef: AtomicRef<BeepFrequencySpo2Modulator>,
    private val lastSpo2: AtomicRef<Float>,
    private val frequency: AtomicRef<Double>,
) {
    suspend fun run() {
        // distinctUntilChanged drops repeats, so equal consecutive values trigger no recompute.
        AudioConfigFrequencyFlow(viewModel.preferences.audioConfig)
            .distinctUntilChanged()
            .collect(FrequencyRecomputeCollector(modulatorRef, lastSpo2, frequency))
    }
}
