/*
 * Result of building a report PDF: a Success carrying the okio Path of the output, or one of four
 * Failed cases that callers can match exhaustively, since both interfaces are sealed.
 */
package vet.inpulse.app.telemedicineCenter.service

import okio.Path
import vet.inpulse.app.shared.analysis.downloader.ecgAnalysis.EcgReportPdfState

sealed interface BuildPdfResult {

    data class Success(val path: Path) : BuildPdfResult

    sealed interface Failed : BuildPdfResult {
        data object ReportRequestNotFound : Failed

        data object FailedToDownloadRecordData : Failed

        data object FailedToDownloadAnalysis : Failed

        /**
         * Keeps the PDF builder's own error state, so the exact build failure can still be
         * inspected.
         */
        data class FailedToBuildPdf(val result: EcgReportPdfState.Error) : Failed
    }
}
