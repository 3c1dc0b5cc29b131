package vet.inpulse.app.telemedicineCenter.viewModels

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

    data object FailedToStartAnalysis : BaseTelemedicineRemoteReportNotification

    data object FailedToBuildPdf : BaseTelemedicineRemoteReportNotification

    data object FailedToDownloadReportPdf : BaseTelemedicineRemoteReportNotification

    data object FailedToSendReport : BaseTelemedicineRemoteReportNotification

    data object FailedToLockReportRequest : BaseTelemedicineRemoteReportNotification

    data object FailedToUnlockReportRequest : BaseTelemedicineRemoteReportNotification

    data object FailedToCancelReportRequest : BaseTelemedicineRemoteReportNotification

    data class FailedToToggleFavorite(val cause: ApiError<Unit>) : BaseTelemedicineRemoteReportNotification
}
