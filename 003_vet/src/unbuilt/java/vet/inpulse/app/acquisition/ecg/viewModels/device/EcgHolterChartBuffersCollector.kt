/*
 * Acts as a flow collector that writes every emitted lead-data packet into the Holter chart
 * buffers through EcgAcquisitionUtils. Unlike the other chart writers, it takes no Cabrera flag.
 */
package vet.inpulse.app.acquisition.ecg.viewModels.device

import kotlinx.coroutines.flow.FlowCollector

import vet.inpulse.app.acquisition.shared.utils.EcgAcquisitionUtils
import vet.inpulse.krafiks.CircularFloatArray
import vet.inpulse.shared.models.EcgLeadData

internal class EcgHolterChartBuffersCollector(
    private val chartBuffers: List<CircularFloatArray>,
) : FlowCollector<EcgLeadData> {
    override suspend fun emit(value: EcgLeadData) {
        EcgAcquisitionUtils.addEcgLeadDataIntoChartBuffersForHolter(value, chartBuffers)
    }
}
