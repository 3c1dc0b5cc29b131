/*
 * Ties one cover page's data to a caching report builder, so the cover PDF can later be rendered
 * into any sink.
 */
package vet.inpulse.app.shared.analysis.ecg.service.impl

import okio.Sink

import vet.inpulse.core.pdfBuilder.shared.models.EcgCoverPage
import vet.inpulse.core.pdfBuilder.shared.pdf.EcgReportPdfBuilderResult

private class EcgCoverPageGenerator(
    private val outer: EcgReportPdfCachingBuilderImpl,
    private val data: EcgCoverPage,
) {
    /**
     * Suspends until the outer builder's pdfBuilder writes the cover into the sink, and returns
     * that call's result as is.
     */
    suspend operator fun invoke(sink: Sink): EcgReportPdfBuilderResult = with(outer) { pdfBuilder.generateCoverPagePdf(data, sink) }
}
