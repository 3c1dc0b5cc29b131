/*
 * Defines the states of ECG report PDF creation: generating, generated, or one of the failures
 * grouped under Error.
 */
package vet.inpulse.app.shared.analysis.downloader.ecgAnalysis

sealed interface EcgReportPdfState {
    data object Generating : EcgReportPdfState
    data object Generated : EcgReportPdfState

    sealed interface Error : EcgReportPdfState {
        data object FailedToLoadAnalysis : Error
        data object NoEcgLeadData : Error
        data object FailedToGeneratePages : Error
        data object FailedToMergePages : Error
    }
}
