/*
 * Result of sending a report: Success, or one of a sealed set of Failed cases that callers can
 * match exhaustively. Some cases carry the underlying API error or the nested PDF result.
 */
package vet.inpulse.app.telemedicineCenter.service

import vet.inpulse.core.client.apis.ApiError
import vet.inpulse.core.client.apis.incloud.IncloudLockRemoteReportRequestError
import vet.inpulse.core.client.apis.incloud.IncloudSendReportError

sealed interface SendReportResult {

    data object Success : SendReportResult

    sealed interface Failed : SendReportResult {

        data object ReportRequestNotFound : Failed

        /**
         * Carries the API error returned when locking the remote report request.
         */
        data class FailedToLock(
            val cause: ApiError<IncloudLockRemoteReportRequestError>,
        ) : Failed

        /**
         * Holds the whole BuildPdfResult from the PDF step, so its specific cause stays
         * inspectable.
         */
        data class FailedToBuildPdf(
            val result: BuildPdfResult,
        ) : Failed

        data object FailedToLoadReportJson : Failed

        data object FailedToUploadAnalysis : Failed

        data object FailedToUploadPdf : Failed

        /**
         * Carries the API error from the send call, typed with IncloudSendReportError.
         */
        data class FailedToSendReport(
            val cause: ApiError<IncloudSendReportError>,
        ) : Failed
    }
}
