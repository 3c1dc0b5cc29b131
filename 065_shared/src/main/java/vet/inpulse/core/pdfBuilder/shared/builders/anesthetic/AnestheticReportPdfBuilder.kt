/*
 * Declares a suspending contract that renders an anesthetic report page as a PDF into the given
 * okio Sink.
 */
package vet.inpulse.core.pdfBuilder.shared.builders.anesthetic

import okio.Sink
import vet.inpulse.core.pdfBuilder.shared.models.ReportPdfBuilderResult
import vet.inpulse.core.pdfBuilder.shared.models.anesthetic.AnestheticReportPage

interface AnestheticReportPdfBuilder {

  suspend fun generateReportPdf(data: AnestheticReportPage, output: Sink): ReportPdfBuilderResult
}
