package vet.inpulse.app.shared.analysis.downloader.ecgAnalysis

/**
 * Defines the different outcomes when trying to build an ECG report PDF.
 *
 */
sealed class BuildEcgReportPdfResult {
    /**
     * Indicates that the ECG report PDF was successfully built.
     */
    data object Success : BuildEcgReportPdfResult()

    /**
     * Represents specific error conditions that can occur while building the ECG report PDF.
     */
    sealed class Error : BuildEcgReportPdfResult() {
        /**
         * Indicates that the ECG analysis could not be loaded or found.
         */
        data object FailedToLoadAnalysis : Error()

        /**
         * Indicates that there were no ECG lead data available to generate the report.
         */
        data object NoEcgLeadData : Error()

        /**
         * Indicates that there was a failure while generating the individual PDF pages before merging.
         */
        data object FailedToGeneratePages : Error()

        /**
         * Indicates that there was a failure while merging the generated PDF pages into a final document.
         */
        data object FailedToMergePages : Error()
    }
}
