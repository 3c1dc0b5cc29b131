/*
 * Lists every event that the ECG analysis screen can report as a notification. Fixed messages are
 * plain data objects, and data classes carry a value the message needs, such as a duration limit
 * or the waves that were not found. Members that override level set it to INFO or WARNING; the
 * rest keep the level that AppNotification gives them. Nested sealed interfaces group the save
 * failures and the morphology failures, so a when can take a whole group in one branch or handle
 * each case on its own.
 */
package vet.inpulse.app.analysis.ecg.viewModels

import kotlin.time.Duration
import vet.inpulse.app.analysis.ecg.services.ml.EcgSegmentationModel
import vet.inpulse.app.shared.utils.AppNotification
import vet.inpulse.shared.log.LogLevel

/**
 * Events of an ECG analysis and its modules, shown by the analysis screen as snackbars; the
 * failures are errors, the confirmations are information.
 */
sealed interface EcgAnalysisViewModelNotifications : AppNotification {

    /**
     * INFO, as for every member here that overrides to INFO: it confirms that an action succeeded,
     * so it is not shown as a failure.
     */
    data object AttachScreenShot : EcgAnalysisViewModelNotifications {
        override val level: LogLevel
            get() = LogLevel.INFO
    }

    data object SelectionIsOverlappingManagers : EcgAnalysisViewModelNotifications

    data object SelectionIsOverlappingWaveforms : EcgAnalysisViewModelNotifications

    data object GeneratedPdf : EcgAnalysisViewModelNotifications {
        override val level: LogLevel
            get() = LogLevel.INFO
    }

    data object AnalysisSaved : EcgAnalysisViewModelNotifications {
        override val level: LogLevel
            get() = LogLevel.INFO
    }

    /**
     * WARNING rather than INFO, because a morphology analysis was still produced, only without the
     * AI step.
     */
    data object MorphologyAnalysisGeneratedWithoutAi : EcgAnalysisViewModelNotifications {
        override val level: LogLevel
            get() = LogLevel.WARNING
    }

    data object FailedToLoadEcgRecord : EcgAnalysisViewModelNotifications

    data object FailedToLoadEcgReport : EcgAnalysisViewModelNotifications

    data object FailedToLoadEcgWaveformsData : EcgAnalysisViewModelNotifications

    /**
     * Because the interface is sealed, its four save failures form a closed set, and a when over
     * FailedToSaveAnalysis must cover each of them or use else.
     */
    sealed interface FailedToSaveAnalysis : EcgAnalysisViewModelNotifications {
        data object LaudistIsEmpty : FailedToSaveAnalysis

        data object FailedToPersistLocal : FailedToSaveAnalysis

        data object FailedToUploadRemote : FailedToSaveAnalysis

        data object NoConnection : FailedToSaveAnalysis
    }

    data object AnalysisIsNotReady : EcgAnalysisViewModelNotifications

    data object FailedToBuildPdf : EcgAnalysisViewModelNotifications

    data object FailedToGeneratePdf : EcgAnalysisViewModelNotifications

    sealed interface FailedToCreateMorphologyAnalysis : EcgAnalysisViewModelNotifications {
        data class SegmentationModelFailed(val error: String) : FailedToCreateMorphologyAnalysis

        /**
         * Despite the Ms suffix, the limit is a Duration, so the message can render it in whatever
         * unit it needs; the same holds for minimumMs below.
         */
        data class SignalTooLong(val maximumMs: Duration) : FailedToCreateMorphologyAnalysis

        data class SignalTooShort(val minimumMs: Duration) : FailedToCreateMorphologyAnalysis

        data object AnalysisIsNotReady : FailedToCreateMorphologyAnalysis

        data object RecordDataNotFound : FailedToCreateMorphologyAnalysis

        data object SelectionIsOverTwoWaveforms : FailedToCreateMorphologyAnalysis

        /**
         * The analysis was made, but these waves were not found in the selection.
         */
        data class HasMissingWaves(
            val missingWaves: List<EcgSegmentationModel.Wave>,
        ) : FailedToCreateMorphologyAnalysis {
            /**
             * This is the only member of this group that overrides the level, set to WARNING,
             * since a result exists even though some waves are missing.
             */
            override val level: LogLevel
                get() = LogLevel.WARNING
        }
    }

    data object ChangesWereDiscarded : EcgAnalysisViewModelNotifications {
        override val level: LogLevel
            get() = LogLevel.INFO
    }

    data object FailedToGeneratePdfPage : EcgAnalysisViewModelNotifications

    data object FailedToSavePdfPageAsImage : EcgAnalysisViewModelNotifications

    data object PdfPageSavedAsImage : EcgAnalysisViewModelNotifications {
        override val level: LogLevel
            get() = LogLevel.INFO
    }

    data object PdfGenerationFailedPagesNotReady : EcgAnalysisViewModelNotifications

    data object FailedToExportHrvData : EcgAnalysisViewModelNotifications

    data object FailedToOpenExportedHrvFile : EcgAnalysisViewModelNotifications

    data object HrvDataExported : EcgAnalysisViewModelNotifications {
        override val level: LogLevel
            get() = LogLevel.INFO
    }
}
