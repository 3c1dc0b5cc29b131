package vet.inpulse.core.pdfBuilder.shared.pdf

/**
 * Outcome of one EcgReportPdfBuilder call: the page was written, it failed with a message, or the
 * remote builder could not be reached.
 */
sealed interface EcgReportPdfBuilderResult {
    data object Success : EcgReportPdfBuilderResult

    data class Error(val message: String) : EcgReportPdfBuilderResult

    /**
     * The cause defaults to null, so a failure can be reported without a throwable.
     */
    data class NetworkError(val cause: Throwable? = null) : EcgReportPdfBuilderResult
}
