/*
 * Paces the shared processed-ECG stream with flowControl and feeds the result to
 * ProcessedEcgCollector, which publishes filtered samples and beep events on the controller.
 */
package vet.inpulse.core.acquisition.modules.implementations

import kotlinx.coroutines.flow.SharedFlow
import vet.inpulse.core.acquisition.utils.coroutines.flowControl

internal suspend fun collectProcessedEcgData(
    processedDataFlow: SharedFlow<EcgAcquisitionControllerModuleImpl.ProcessedEcgData>,
    nominalSamplingRate: Float,
    useSamplingRateEstimator: Boolean,
    controller: EcgAcquisitionControllerModuleImpl,
) {
    // Half of the nominal sampling rate, in samples
    val bufferSize = (nominalSamplingRate / 2).toInt()
    // The pacing rate is controller.samplingRate when the estimator is enabled and the fixed
    // nominal rate otherwise; bufferSize always comes from the nominal rate, so 250 Hz gives 125.
    val flow =
        if (useSamplingRateEstimator) {
            processedDataFlow.flowControl(controller.samplingRate, bufferSize)
        } else {
            processedDataFlow.flowControl(nominalSamplingRate, bufferSize)
        }

    flow.collect(ProcessedEcgCollector(controller))
}
