package vet.inpulse.app.analysis.ecg.services

import vet.inpulse.app.shared.utils.AppNotification
import vet.inpulse.shared.log.LogLevel

/**
 * Events of the ECG analysis service; the analysis view model maps each one onto its own
 * notification.
 */
sealed interface EcgAnalysisHandlerNotification : AppNotification {
    data object FailedToLoadEcgRecord : EcgAnalysisHandlerNotification

    data object FailedToLoadEcgReport : EcgAnalysisHandlerNotification

    data object FailedToLoadEcgWaveformsData : EcgAnalysisHandlerNotification

    data object AnalysisIsNotReady : EcgAnalysisHandlerNotification

    /**
     * The only event that overrides level, reporting INFO; every other event keeps the
     * AppNotification default.
     */
    data object GeneratedReportPdf : EcgAnalysisHandlerNotification {
        override val level: LogLevel
            get() = LogLevel.INFO
    }

    data object FailedToGeneratePdf : EcgAnalysisHandlerNotification
}
