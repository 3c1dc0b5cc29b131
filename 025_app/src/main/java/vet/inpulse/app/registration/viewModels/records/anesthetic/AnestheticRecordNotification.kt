/*
 * Events the anesthetic record profile sends to its screen: failures to load, save or delete the
 * record, failures to load the patient or veterinarian, download results and PDF build failures.
 * RecordSaved and DownloadSuccess override level to INFO; the others keep the default level of
 * AppNotification.
 */
package vet.inpulse.app.registration.viewModels.records.anesthetic

import vet.inpulse.app.shared.utils.AppNotification
import vet.inpulse.shared.log.LogLevel

/**
 * What the anesthetic record profile reports to its screen.
 */
sealed interface AnestheticRecordNotification : AppNotification {
    data object FailedToDeleteRecord : AnestheticRecordNotification
    data object FailedToSaveRecord : AnestheticRecordNotification
    data object FailedToLoadPatient : AnestheticRecordNotification
    data object FailedToLoadRecord : AnestheticRecordNotification
    data object FailedToLoadVeterinarian : AnestheticRecordNotification
    data object RecordSaved : AnestheticRecordNotification {
        override val level: LogLevel
            get() = LogLevel.INFO
    }
    data object DownloadDataError : AnestheticRecordNotification
    data object DownloadSuccess : AnestheticRecordNotification {
        override val level: LogLevel
            get() = LogLevel.INFO
    }

    /**
     * Nested so both PDF failures match one check; only BuildFailed carries the cause.
     */
    sealed interface FailedToBuildPdf : AnestheticRecordNotification {
        data class BuildFailed(val cause: Throwable) : FailedToBuildPdf
        data object NoData : FailedToBuildPdf
    }
}
