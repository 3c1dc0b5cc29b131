/*
 * Events the NIBP record profile sends to its screen: download, delete, load and save failures,
 * and the saved record at INFO level. PDF build failures are nested so both match one check, and
 * BuildFailed carries its Throwable cause.
 */
package vet.inpulse.app.registration.viewModels.records.nibp

import vet.inpulse.app.shared.utils.AppNotification
import vet.inpulse.shared.log.LogLevel

/**
 * What the NIBP record profile reports to its screen.
 */
sealed interface NibpRecordProfileNotification : AppNotification {
    data object DownloadDataError : NibpRecordProfileNotification
    data object FailedToDeletedNibpRecord : NibpRecordProfileNotification
    data object FailedToLoadNibpRecord : NibpRecordProfileNotification
    data object FailedToSaveNibpRecord : NibpRecordProfileNotification
    data object SavedSuccessfully : NibpRecordProfileNotification {
        override val level: LogLevel
            get() = LogLevel.INFO
    }

    sealed interface FailedToBuildPdf : NibpRecordProfileNotification {
        data class BuildFailed(val cause: Throwable) : FailedToBuildPdf
        data object NoData : FailedToBuildPdf
    }
}
