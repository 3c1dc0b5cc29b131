/*
 * Declares a suspending contract that renders a NIBP report page as a PDF into the given Sink.
 */
package vet.inpulse.core.pdfBuilder.shared.builders.nibp

import okio.Sink
import vet.inpulse.core.pdfBuilder.shared.models.ReportPdfBuilderResult
import vet.inpulse.core.pdfBuilder.shared.models.nibp.NibpReportPage

interface NibpReportPdfBuilder {

  suspend fun generateReportPdf(data: NibpReportPage, output: Sink): ReportPdfBuilderResult
}
