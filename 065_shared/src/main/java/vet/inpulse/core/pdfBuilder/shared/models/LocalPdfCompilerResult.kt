package vet.inpulse.core.pdfBuilder.shared.models

import okio.Source

internal sealed interface LocalPdfCompilerResult {

  /**
   * Holds the compiled PDF as a source for the caller to read.
   */
  internal data class Success(val outputPdf: Source) : LocalPdfCompilerResult

  /**
   * Either field may be null, since a failure can come with only an exit code or only an
   * exception.
   */
  internal data class Error(val processOutput: Int?, val cause: Throwable?) : LocalPdfCompilerResult

  internal data object Timeout : LocalPdfCompilerResult
}
