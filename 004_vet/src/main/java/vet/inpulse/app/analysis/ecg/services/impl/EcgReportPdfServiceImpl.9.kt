package vet.inpulse.app.analysis.ecg.services.impl

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.failed_to_build_ecg_pdf_no_data
import zalnenex.app.generated.resources.failed_to_generate_pdf
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.FlowCollector
import okio.buffer
import okio.use
import org.jetbrains.compose.resources.getString
import vet.inpulse.app.shared.analysis.downloader.ecgAnalysis.BuildEcgReportPdfResult
import vet.inpulse.app.shared.analysis.downloader.ecgAnalysis.EcgAnalysisFileCache
import vet.inpulse.app.shared.analysis.downloader.ecgAnalysis.EcgReportPdfState
import vet.inpulse.app.shared.analysis.ecg.data.viewstate.EcgReportState
import vet.inpulse.app.shared.analysis.ecg.service.EcgReportPdfService
import vet.inpulse.shared.log.LoggerInterface

class EcgReportPdfServiceImpl(
	private val fileCache: EcgAnalysisFileCache,
	private val logger: LoggerInterface,
) : EcgReportPdfService {

	override suspend fun getEcgReportPdfStateFromEcgReportPages(
		pages: List<EcgReportState.PageAsImage>
	): EcgReportPdfState {
		// The no-lead-data check must run first. Such a page is also not Generated, so the next
		// check would otherwise report it as a generic page failure.
		if (pages.any { it.status is EcgReportState.Status.Error.NoLeadData }) {
			val result = BuildEcgReportPdfResult.Error.NoEcgLeadData
			return EcgReportPdfState.Error(result, getString(Res.string.failed_to_build_ecg_pdf_no_data))
		}
		// Any page still pending or failed for another reason fails the whole PDF. An empty page
		// list passes both checks and reports success.
		if (pages.any { it.status !is EcgReportState.Status.Generated }) {
			val result = BuildEcgReportPdfResult.Error.FailedToGeneratePages
			return EcgReportPdfState.Error(result, getString(Res.string.failed_to_generate_pdf))
		}
		return EcgReportPdfState.Generated(BuildEcgReportPdfResult.Success)
	}

	private suspend fun FlowCollector<List<EcgReportState.PageAsImage>>.buildPdfPages(
		reportId: Uuid,
		initialPdfState: EcgReportState.PageAsPdf,
		generatePageId: (Int) -> Uuid,
		generatePageNumber: (Int) -> Int,
		useCache: Boolean = true,
		build: suspend (previousState: EcgReportState.PageAsPdf) -> EcgReportState.PageAsPdf,
	) {
		// Emits the pages once before building so collectors see them right away, then again at
		// the end with the built or cached result.
		generatePageStateFromPdfState(
			collector = this,
			state = initialPdfState,
			generatePageId = generatePageId,
			generatePageNumber = generatePageNumber
		)

		// The initial state's data hash is the cache key, so a page whose data changed misses the
		// cache and is rebuilt.
		val hash = initialPdfState.dataHash
		val finalPdfState = buildPdfIfNecessary(
			reportId = reportId,
			previousState = initialPdfState,
			hash = hash,
			useCache = useCache,
			build = {
				build(initialPdfState)
			}
		)
		generatePageStateFromPdfState(
			collector = this,
			state = finalPdfState,
			generatePageId = generatePageId,
			generatePageNumber = generatePageNumber
		)
	}

	// Uses the cached page PDF when caching is enabled and a match exists, otherwise builds it.
	private suspend fun buildPdfIfNecessary(
		reportId: Uuid,
		previousState: EcgReportState.PageAsPdf,
		hash: String,
		useCache: Boolean,
		build: suspend () -> EcgReportState.PageAsPdf,
	): EcgReportState.PageAsPdf {
		val pageId = previousState.page.id
		return if (useCache.not()) {
			build()
		} else {
			val cachedData = fileCache.loadEcgReportPagePdf(
				reportId = reportId,
				pageId = pageId,
				dataHash = hash
			)
			if (cachedData == null) {
				logger.d { "Page $pageId not found in cache!" }
				build()
			} else {
				logger.d { "Page $pageId found in cache!" }
				// The cached source is read fully into memory and closed by `use` before the
				// Generated state is returned.
				previousState.copy(
					status = EcgReportState.Status.Generated(
						data = cachedData.buffer().use { it.readByteArray() }
					)
				)
			}
		}
	}

}
