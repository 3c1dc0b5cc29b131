/*
 * Events the ECG record profile sends to its screen, covering loading, saving and deleting the
 * record, downloads, local and remote reports, PDF building and JSON export. The successes
 * override level to INFO and AnalysisAlreadyOpen to WARNING; the rest keep the default level of
 * AppNotification. Report request failures and PDF failures are grouped in nested sealed
 * interfaces, so a screen can handle each group with one check.
 */
package vet.inpulse.app.registration.viewModels.records.ecg

import vet.inpulse.app.shared.analysis.downloader.ecgAnalysis.EcgReportPdfState
import vet.inpulse.app.shared.utils.AppNotification
import vet.inpulse.shared.log.LogLevel

/**
 * What the ECG record profile reports to its screen.
 */
sealed interface EcgRecordNotification : AppNotification {
    data object FailedToDeleteRecord : EcgRecordNotification
    data object FailedToLoadEstablishment : EcgRecordNotification
    data object FailedToLoadRecord : EcgRecordNotification
    data object FailedToLoadReport : EcgRecordNotification
    data object FailedToLoadVeterinarian : EcgRecordNotification
    data object FailedToSaveRecord : EcgRecordNotification
    data object RecordSaved : EcgRecordNotification {
        override val level: LogLevel
            get() = LogLevel.INFO
    }
    /**
     * The only event here raised to WARNING rather than INFO or the default.
     */
    data object AnalysisAlreadyOpen : EcgRecordNotification {
        override val level: LogLevel
            get() = LogLevel.WARNING
    }
    data object DownloadDataError : EcgRecordNotification
    data object DownloadSuccess : EcgRecordNotification {
        override val level: LogLevel
            get() = LogLevel.INFO
    }
    data object FailedToDeleteLocalReport : EcgRecordNotification
    data object LocalReportDeleted : EcgRecordNotification {
        override val level: LogLevel
            get() = LogLevel.INFO
    }
    data object RecordDataNotAvailable : EcgRecordNotification
    data object RecordDataAlreadyDownloaded : EcgRecordNotification {
        override val level: LogLevel
            get() = LogLevel.INFO
    }
    data object DownloadAnalysisError : EcgRecordNotification
    data object BuildPdfSuccess : EcgRecordNotification {
        override val level: LogLevel
            get() = LogLevel.INFO
    }
    data object FailedToCancelRemoteReportRequest : EcgRecordNotification
    data object RemoteReportRequestCancelled : EcgRecordNotification {
        override val level: LogLevel
            get() = LogLevel.INFO
    }
    data object ExportJsonSuccess : EcgRecordNotification {
        override val level: LogLevel
            get() = LogLevel.INFO
    }
    data object FailedToExportJson : EcgRecordNotification
    data object FailedToExportJsonNoData : EcgRecordNotification

    /**
     * Why a report request could not go ahead: no patient chosen, or the record could not be
     * saved.
     */
    sealed interface FailedToRequestReport : EcgRecordNotification {
        data object PatientNotSelected : FailedToRequestReport
        data object SaveRecordFailed : FailedToRequestReport
    }

    sealed interface FailedToBuildPdf : EcgRecordNotification {
        /**
         * Carries the PDF state's Error rather than a Throwable, unlike the anesthetic and NIBP
         * profiles.
         */
        data class BuildFailed(val error: EcgReportPdfState.Error) : FailedToBuildPdf
        data object NoData : FailedToBuildPdf
    }
}
