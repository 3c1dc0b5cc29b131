/*
 * Lists the states a report detail list can be in: loading, empty, a loaded list of exams per
 * central, or an error with an optional message.
 */
package vet.inpulse.app.root.viewModels.telemedControl

import vet.inpulse.core.client.apis.incloud.ExamPerCentralDTO

sealed interface ReportDetailListStatus {

    data object Loading : ReportDetailListStatus

    data object Empty : ReportDetailListStatus

    data class Success(val itemList: List<ExamPerCentralDTO>) : ReportDetailListStatus

    data class Error(val message: String? = null) : ReportDetailListStatus

}
