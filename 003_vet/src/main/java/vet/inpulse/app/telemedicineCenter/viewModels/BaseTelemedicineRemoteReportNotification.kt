/*
 * Defines the closed set of notifications that the telemedicine remote-report view models can
 * raise, as one sealed interface extending AppNotification. Most failure cases wrap the failed
 * result or ApiError of their operation. A handler can therefore use a when over the interface
 * without an else branch and still read the cause. Only ConnectionUnstable and
 * OpeningLocalAnalysisOffline override level, setting WARNING and INFO; every other case keeps the
 * level that AppNotification provides.
 */
package vet.inpulse.app.telemedicineCenter.viewModels

import vet.inpulse.app.telemedicineCenter.service.BuildPdfResult
import vet.inpulse.app.telemedicineCenter.service.SendReportResult
import vet.inpulse.app.telemedicineCenter.service.StartAnalysisResult
import vet.inpulse.core.client.apis.incloud.IncloudCancelReportRequestError
import vet.inpulse.core.client.apis.incloud.IncloudLockRemoteReportRequestError
import vet.inpulse.core.client.apis.incloud.IncloudUnlockRemoteReportRequestError
import vet.inpulse.app.shared.utils.AppNotification
import vet.inpulse.core.client.apis.ApiError
import vet.inpulse.shared.log.LogLevel

/**
 * Events of the telemedicine remote report screens (report requests, analysis and PDF).
 */
sealed interface BaseTelemedicineRemoteReportNotification : AppNotification {
    data object ConnectionUnstable : BaseTelemedicineRemoteReportNotification {
        override val level: LogLevel
            get() = LogLevel.WARNING
    }

    data object ExamDataNotAvailable : BaseTelemedicineRemoteReportNotification

    data object OpeningLocalAnalysisOffline : BaseTelemedicineRemoteReportNotification {
        override val level: LogLevel
            get() = LogLevel.INFO
    }

    data class FailedToStartAnalysis(val result: StartAnalysisResult.Failed) : BaseTelemedicineRemoteReportNotification

    data class FailedToBuildPdf(val result: BuildPdfResult.Failed) : BaseTelemedicineRemoteReportNotification

    data object FailedToDownloadReportPdf : BaseTelemedicineRemoteReportNotification

    data class FailedToSendReport(val result: SendReportResult.Failed) : BaseTelemedicineRemoteReportNotification

    data class FailedToLockReportRequest(val cause: ApiError<IncloudLockRemoteReportRequestError>) : BaseTelemedicineRemoteReportNotification

    data class FailedToUnlockReportRequest(val cause: ApiError<IncloudUnlockRemoteReportRequestError>) : BaseTelemedicineRemoteReportNotification

    data class FailedToCancelReportRequest(val cause: ApiError<IncloudCancelReportRequestError>) : BaseTelemedicineRemoteReportNotification

    /**
     * Toggling a favourite has no specific error body, so its ApiError is parameterised with Unit.
     */
    data class FailedToToggleFavorite(val cause: ApiError<Unit>) : BaseTelemedicineRemoteReportNotification
}
