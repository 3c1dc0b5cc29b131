/*
 * Turns a stream of report requests into a stream of cardiologist names, emitting once per
 * request; a null request emits null downstream.
 */
package vet.inpulse.app.telemedicineCenter.viewModels

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.core.client.apis.incloud.IncloudTelemedicineReportRequestDTO

class CardiologistNameCollector(
    private val downstream: FlowCollector<String?>
) : FlowCollector<IncloudTelemedicineReportRequestDTO?> {
    override suspend fun emit(value: IncloudTelemedicineReportRequestDTO?) {
        downstream.emit(value?.cardiologistName)
    }
}
