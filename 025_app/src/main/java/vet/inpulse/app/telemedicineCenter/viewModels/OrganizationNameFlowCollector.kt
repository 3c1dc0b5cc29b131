/*
 * Maps each upstream report to its organization name and forwards it to the wrapped collector, one
 * emission per value.
 */
package vet.inpulse.app.telemedicineCenter.viewModels

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.core.client.apis.incloud.IncloudTelemedicineReportRequestDTO

class OrganizationNameFlowCollector<T>(
    private val collector: FlowCollector<String?>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Values must be reports or null, since other types fail the cast; null emits null.
        collector.emit((value as IncloudTelemedicineReportRequestDTO?)?.organizationName)
    }
}
