/*
 * Closed set of outcomes for building an ECG report PDF: one success, or one error naming the
 * failing stage.
 */
package vet.inpulse.app.shared.analysis.downloader.ecgAnalysis

sealed class BuildEcgReportPdfResult {
    data object Success : BuildEcgReportPdfResult()

    /**
     * Sealed, so an exhaustive when over results must handle each listed failure.
     */
    sealed class Error() : BuildEcgReportPdfResult() {
        data object FailedToLoadAnalysis : Error()
        data object FailedToLoadReport : Error()
        data object NoEcgLeadData : Error()
        data object FailedToGeneratePages : Error()
        data object FailedToMergePages : Error()
    }
}
