/*
 * Publishes every filtered sample on the controller's stream and signals a beep for each detected
 * peak.
 */
package vet.inpulse.core.acquisition.modules.implementations

import kotlinx.coroutines.flow.FlowCollector

internal class ProcessedEcgCollector(
    private val controller: EcgAcquisitionControllerModuleImpl,
) : FlowCollector<EcgAcquisitionControllerModuleImpl.ProcessedEcgData> {
    override suspend fun emit(value: EcgAcquisitionControllerModuleImpl.ProcessedEcgData) {
        controller.filteredDataStream.emit(value.filteredData)
        // peakFound is nullable, so only an explicit true beeps and both null and false are
        // skipped.
        if (value.peakFound == true) {
            controller._ecgBeepStream.emit(Unit)
        }
    }
}
