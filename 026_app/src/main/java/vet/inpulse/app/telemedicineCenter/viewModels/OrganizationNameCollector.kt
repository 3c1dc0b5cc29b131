/*
 * Turns a flow of reports into a flow of organization names and emits each one downstream as it
 * arrives.
 */
package vet.inpulse.app.telemedicineCenter.viewModels

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.core.client.apis.incloud.IncloudTelemedicineReportRequestDTO

class OrganizationNameCollector<T>(
    private val downstream: FlowCollector<String?>,
) : FlowCollector<T> {

    /**
     * A null report or a missing name emits null, and non-null items must be
     * IncloudTelemedicineReportRequestDTO instances.
     */
    override suspend fun emit(report: T) {
        downstream.emit((report as IncloudTelemedicineReportRequestDTO?)?.organizationName)
    }
}
