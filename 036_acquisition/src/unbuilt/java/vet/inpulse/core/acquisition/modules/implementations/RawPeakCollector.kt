/*
 * Forwards raw peak results to the controller's rawPeakDetectionStream as nullable timestamps.
 */
package vet.inpulse.core.acquisition.modules.implementations

import kotlinx.coroutines.flow.FlowCollector

internal class RawPeakCollector(
    private val controller: EcgAcquisitionControllerModuleImpl,
) : FlowCollector<EcgAcquisitionControllerModuleImpl.ProcessedEcgData> {
    override suspend fun emit(value: EcgAcquisitionControllerModuleImpl.ProcessedEcgData) {
        // The when covers all three values of the nullable Boolean: true sends the timestamp,
        // false sends nothing, and null sends null as its own signal.
        when (value.peakFound) {
            true -> controller.rawPeakDetectionStream.emit(value.timestamp)
            false -> Unit
            null -> controller.rawPeakDetectionStream.emit(null)
        }
    }
}
