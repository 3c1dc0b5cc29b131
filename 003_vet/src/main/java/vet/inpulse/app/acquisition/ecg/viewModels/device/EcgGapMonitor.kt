package vet.inpulse.app.acquisition.ecg.viewModels.device

import vet.inpulse.core.acquisition.modules.EcgAcquisitionControllerModule
import vet.inpulse.krafiks.CircularFloatArray

/** Clears the chart buffers whenever the acquisition detects a gap in the ECG stream. */
internal class EcgGapMonitor(
    private val module: EcgAcquisitionControllerModule,
    private val chartBuffers: List<CircularFloatArray>,
) {

    suspend fun monitor() {
        // This suspends for as long as the gap stream keeps running and resets the buffers once
        // per detected gap.
        module.ecgGapDetected.collect(ChartResetCollector(chartBuffers))
    }
}
