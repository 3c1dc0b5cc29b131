package vet.inpulse.core.acquisition.modules.implementations.ppg

import kotlinx.coroutines.flow.FlowCollector

/**
 * Publishes the filtered sample of each processed PPG item and emits a beep when a peak was found.
 */
internal class ProcessedPpgCollector(private val impl: PpgAcquisitionControllerModuleImpl) :
    FlowCollector<PpgAcquisitionControllerModuleImpl.ProcessedPpgData> {
    override suspend fun emit(processedData: PpgAcquisitionControllerModuleImpl.ProcessedPpgData) {
        // The sample is published before the beep, so a listener reacting to the beep has already
        // seen the sample that caused it.
        impl.ppgSampleStream.emit(processedData.filteredData)
        if (processedData.peakFound) {
            impl._ppgBeepStream.emit(Unit)
        }
    }
}
