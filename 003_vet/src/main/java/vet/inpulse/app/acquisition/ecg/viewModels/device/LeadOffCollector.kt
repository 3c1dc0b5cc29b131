/*
 * Copies each lead-off state it receives into the view model's ecgLeadOff, replacing the previous
 * state outright.
 */
package vet.inpulse.app.acquisition.ecg.viewModels.device

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import vet.inpulse.miroza.core.device.data.EcgLeadOff

internal class LeadOffCollector(
    private val viewModel: EcgAcquisitionDeviceViewModel,
) : FlowCollector<EcgLeadOff> {

    override suspend fun emit(value: EcgLeadOff) {
        viewModel.ecgLeadOff.update { value }
    }
}
