/*
 * Builds the cover page PDF into the sink, first passing the page data through withGeneratedAt
 * with a freshly built generated-at text.
 */
package vet.inpulse.app.shared.analysis.ecg.service.impl

import okio.Sink
import vet.inpulse.core.pdfBuilder.shared.models.EcgCoverPage
import vet.inpulse.core.pdfBuilder.shared.pdf.EcgReportPdfBuilderResult

internal suspend fun EcgReportPdfCachingBuilderImpl.buildCoverPagePdf(
	data: EcgCoverPage,
	sink: Sink,
): EcgReportPdfBuilderResult {
	val generatedAt = buildGeneratedAtText()
	val dataWithGeneratedAt = withGeneratedAt(data, generatedAt)
	return pdfBuilder.generateCoverPagePdf(dataWithGeneratedAt, sink)
}
