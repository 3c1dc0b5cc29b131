/*
 * Outcome of a local PDF compile: success with a readable Source, an error, or a timeout.
 */
package vet.inpulse.core.pdfBuilder.shared.models

import okio.Source

sealed interface LocalPdfCompilerResult {

  data class Success(val outputPdf: Source) : LocalPdfCompilerResult

  data class Error(val processOutput: Int?, val cause: Throwable?) : LocalPdfCompilerResult

  data object Timeout : LocalPdfCompilerResult
}
