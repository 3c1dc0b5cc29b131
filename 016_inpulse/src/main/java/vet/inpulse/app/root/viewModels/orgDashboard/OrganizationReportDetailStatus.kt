/*
 * Closed set of load states for report details; only Success and Error carry data.
 */
package vet.inpulse.app.root.viewModels.orgDashboard

import vet.inpulse.core.client.apis.incloud.ExamPerCentralDTO

sealed interface OrganizationReportDetailStatus {
    data object Loading : OrganizationReportDetailStatus

    data object Empty : OrganizationReportDetailStatus

    data object NoInternet : OrganizationReportDetailStatus

    data class Success(val itemList: List<ExamPerCentralDTO>) : OrganizationReportDetailStatus

    /**
     * Message defaults to null, so an error can be built without any text.
     */
    data class Error(val message: String? = null) : OrganizationReportDetailStatus
}
