/*
 * Feeds the module's co2Waveform flow into a CapnoWaveformCollector, handing it a counter object
 * that lives only for one collect call.
 */
package vet.inpulse.app.acquisition.monitor.viewModels.device

import kotlin.jvm.internal.Ref
import vet.inpulse.core.acquisition.modules.CapnoAcquisitionControllerModule

internal class CapnoWaveformJob(
    private val module: CapnoAcquisitionControllerModule,
    private val viewModel: MonitorAcquisitionDeviceViewModel,
) {
    suspend fun collect() {
        // Shared counter, mutated by the collector across emissions
        val sampleIndex = Ref.IntRef()
        module.co2Waveform.collect(CapnoWaveformCollector(viewModel, sampleIndex))
    }
}
