/*
 * Wraps an HrvPage as a suspend function from Sink to builder result, so the service can render it
 * on demand through its pdf builder.
 */
package vet.inpulse.app.analysis.ecg.services.impl

import okio.Sink
import vet.inpulse.core.pdfBuilder.shared.models.HrvPage
import vet.inpulse.core.pdfBuilder.shared.pdf.EcgReportPdfBuilderResult

internal class HrvPdfWriter(
    private val service: EcgReportPdfServiceImpl,
    private val hrvPage: HrvPage
) : suspend (Sink) -> EcgReportPdfBuilderResult {
    override suspend fun invoke(
        p1: Sink,
    ): EcgReportPdfBuilderResult {
        return service.pdfBuilder.generateHrvPagePdf(hrvPage, p1)
    }
}
