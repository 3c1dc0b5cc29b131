package vet.inpulse.core.pdfBuilder.shared.models

/**
 * Outcome of the report builder methods; NetworkError keeps an optional cause, while Error keeps
 * only a message.
 */
sealed interface ReportPdfBuilderResult {

  data object Success : ReportPdfBuilderResult

  data class Error(val message: String) : ReportPdfBuilderResult

  data class NetworkError(val cause: Throwable? = null) : ReportPdfBuilderResult
}
