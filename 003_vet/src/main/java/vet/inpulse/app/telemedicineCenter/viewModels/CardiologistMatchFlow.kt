/*
 * Turns each upstream report request into true or false, depending on whether its cardiologist is
 * the signed-in user.
 */
package vet.inpulse.app.telemedicineCenter.viewModels

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.core.client.apis.incloud.IncloudTelemedicineReportRequestDTO

class CardiologistMatchFlow(
    private val upstream: Flow<IncloudTelemedicineReportRequestDTO?>,
    private val viewModel: BaseTelemedicineRemoteReportViewModel,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each collect call starts a new upstream collection with a fresh
        // CardiologistMatchCollector.
        upstream.collect(CardiologistMatchCollector(collector, viewModel))
    }
}
