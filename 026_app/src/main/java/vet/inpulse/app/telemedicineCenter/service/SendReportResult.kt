/*
 * Describes the outcome of sending a report as either Success or a Failed case that names the step
 * that failed. A `when` over Failed must cover every nested case, because the interface is sealed.
 */
package vet.inpulse.app.telemedicineCenter.service

import vet.inpulse.core.client.apis.ApiError
import vet.inpulse.core.client.apis.incloud.IncloudLockRemoteReportRequestError
import vet.inpulse.core.client.apis.incloud.IncloudSendReportError

sealed interface SendReportResult {
    data object Success : SendReportResult

    sealed interface Failed : SendReportResult {
        data object ReportRequestNotFound : Failed
        data object NoConnection : Failed
        /**
         * Keeps the typed API error from the lock request, so the failure reason can be read
         * later.
         */
        data class FailedToLock(
            val cause: ApiError<IncloudLockRemoteReportRequestError>,
        ) : Failed

        /**
         * Holds the whole BuildPdfResult rather than an error type.
         */
        data class FailedToBuildPdf(
            val result: BuildPdfResult,
        ) : Failed

        data object FailedToLoadReportJson : Failed
        data object FailedToUploadAnalysis : Failed
        data object FailedToUploadPdf : Failed
        /**
         * Keeps the typed API error from the final send request.
         */
        data class FailedToSendReport(
            val cause: ApiError<IncloudSendReportError>,
        ) : Failed
    }
}
