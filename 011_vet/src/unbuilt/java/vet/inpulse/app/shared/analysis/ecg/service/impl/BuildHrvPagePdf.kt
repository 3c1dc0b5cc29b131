/*
 * Builds the HRV page PDF by handing its data and sink straight to pdfBuilder, without caching.
 */
package vet.inpulse.app.shared.analysis.ecg.service.impl

import okio.Sink
import vet.inpulse.core.pdfBuilder.shared.models.HrvPage
import vet.inpulse.core.pdfBuilder.shared.pdf.EcgReportPdfBuilderResult

internal suspend fun EcgReportPdfCachingBuilderImpl.buildHrvPagePdf(
	data: HrvPage,
	sink: Sink,
): EcgReportPdfBuilderResult = pdfBuilder.generateHrvPagePdf(data, sink)
