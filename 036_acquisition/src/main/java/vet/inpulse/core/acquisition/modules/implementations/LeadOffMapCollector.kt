/*
 * Collects ECG data and forwards only each value's leadOffs field downstream, one emission per
 * incoming value.
 */
package vet.inpulse.core.acquisition.modules.implementations

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.miroza.core.device.data.EcgData
import vet.inpulse.miroza.core.device.data.EcgLeadOff

internal class LeadOffMapCollector(
    private val downstream: FlowCollector<EcgLeadOff>
) : FlowCollector<EcgData> {

    override suspend fun emit(value: EcgData) {
        downstream.emit(value.leadOffs)
    }

}
