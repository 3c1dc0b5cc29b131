package vet.inpulse.app.acquisition.ecg.viewModels.device

import kotlinx.coroutines.flow.update
import vet.inpulse.core.acquisition.modules.EcgAcquisitionControllerModule
import vet.inpulse.miroza.core.device.data.EcgLeadOff

/** Mirrors ECG lead-off detection into the view model and resets it when the stream ends. */
internal class EcgLeadOffMonitor(
    private val module: EcgAcquisitionControllerModule,
    private val viewModel: EcgAcquisitionDeviceViewModel,
) {

    suspend fun monitor() {
        try {
            module.ecgLeadOffStream.collect(LeadOffCollector(viewModel))
        } finally {
            // This also runs on cancellation or error, so a stopped stream shows all leads off
            // instead of a stale state.
            viewModel.ecgLeadOff.update { EcgLeadOff.ALL_OFF }
        }
    }
}
