/*
 * Subscribes a RawPeakCollector to the shared processed-ECG stream with no pacing, so peaks reach
 * the controller as soon as they are emitted.
 */
package vet.inpulse.core.acquisition.modules.implementations

import kotlinx.coroutines.flow.SharedFlow

internal suspend fun collectRawPeaks(
    processedDataFlow: SharedFlow<EcgAcquisitionControllerModuleImpl.ProcessedEcgData>,
    controller: EcgAcquisitionControllerModuleImpl,
) {
    processedDataFlow.collect(RawPeakCollector(controller))
}
