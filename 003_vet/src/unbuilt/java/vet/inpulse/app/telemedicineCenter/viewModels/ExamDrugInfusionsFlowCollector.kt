/*
 * Maps each report request to the string ExamDrugInfusionsSelector takes from its V1 record info
 * and emits it downstream.
 */
package vet.inpulse.app.telemedicineCenter.viewModels

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.core.client.apis.incloud.IncloudTelemedicineReportRequestDTO

internal class ExamDrugInfusionsFlowCollector(
    private val downstream: FlowCollector<String?>
) : FlowCollector<IncloudTelemedicineReportRequestDTO?> {

    override suspend fun emit(value: IncloudTelemedicineReportRequestDTO?) {
        // Suspends until the downstream emit returns; a null request passes through as null.
        downstream.emit(
            value?.ecgRecordInfo(ExamDrugInfusionsSelector)
        )
    }
}
