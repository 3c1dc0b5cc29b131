/*
 * Writes each ECG lead-data packet into the Agile chart buffers by delegating to
 * EcgAcquisitionUtils. It passes the Cabrera flag through unchanged and keeps no state beyond the
 * buffer list.
 */
package vet.inpulse.app.acquisition.ecg.viewModels.device

import vet.inpulse.app.acquisition.shared.utils.EcgAcquisitionUtils
import vet.inpulse.krafiks.CircularFloatArray
import vet.inpulse.shared.models.EcgLeadData

internal class EcgAgileChartBuffersWriter(
    private val chartBuffers: List<CircularFloatArray>,
) : suspend (EcgLeadData, Boolean) -> Unit {
    override suspend fun invoke(data: EcgLeadData, useCabrera: Boolean) {

        EcgAcquisitionUtils.addEcgLeadDataIntoChartBuffersForAgile(
            data,
            chartBuffers,
            useCabrera,
        )
    }
}
