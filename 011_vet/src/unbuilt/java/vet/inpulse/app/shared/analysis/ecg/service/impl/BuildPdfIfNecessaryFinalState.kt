/*
 * Returns a page's PDF state, using a cached PDF matched by report, page and data hash when one
 * loads, or else running the build lambda into an in-memory buffer. A cache load error is logged
 * and treated as a miss, so the page is built instead.
 */
package vet.inpulse.app.shared.analysis.ecg.service.impl

import kotlin.uuid.Uuid
import okio.Buffer
import okio.Sink
import okio.Source
import okio.buffer
import vet.inpulse.app.shared.analysis.ecg.data.report.EcgReportPagePdfState
import vet.inpulse.app.shared.analysis.ecg.data.report.EcgReportPdfStatus
import vet.inpulse.app.shared.analysis.ecg.data.viewstate.EcgReportViewPage
import vet.inpulse.core.pdfBuilder.shared.pdf.EcgReportPdfBuilderResult

internal suspend fun EcgReportPdfCachingBuilderImpl.buildFinalState(
	page: EcgReportViewPage,
	reportId: Uuid,
	dataHash: String,
	initialState: EcgReportPagePdfState,
	build: suspend (sink: Sink) -> EcgReportPdfBuilderResult,
): EcgReportPagePdfState {
	val pageId = page.id

	val cachedPdf: Source? = try {
		fileCache.loadEcgReportPagePdf(
			reportId = reportId,
			pageId = pageId,
			pageDataHash = dataHash,
		)
	} catch (ex: Exception) {
		logger.w(ex) { "Failed to load page $pageId from cache" }
		null
	}

	if (cachedPdf != null) {
		logger.d { "Page $pageId found in cache!" }
		// use closes the cached source after all its bytes are read, even if reading throws.
		val bytes = cachedPdf.buffer().use {
			it.readByteArray()
		}
		return initialState.copy(
			status = EcgReportPdfStatus.Generated(bytes = bytes)
		)
	}

	logger.d { "Page $pageId not found in cache!" }
	// The return sits inside use, so the buffer is closed only after updatePdfStateWithResult has
	// received it.
	Buffer().use { buffer ->
		val result = build(buffer)
		logger.d { "Pdf page $pageId built with result: $result" }
		return updatePdfStateWithResult(
			state = initialState,
			reportId = reportId,
			result = result,
			buffer = buffer,
		)
	}
}
