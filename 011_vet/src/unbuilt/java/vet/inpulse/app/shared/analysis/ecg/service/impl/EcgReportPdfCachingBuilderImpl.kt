/*
 * Builds the cover, waveform and HRV pages of an ECG report as PDFs, each exposed as a flow that
 * first emits a Generating state and then a final Generated or Error state. Each page's data is
 * hashed, and the hash, report id and page id together key a file cache. On a cache miss the page
 * is rendered into an in-memory buffer on the IO dispatcher, saved to the cache, and returned as
 * bytes. The cover page is also stamped with a "generated at" line before rendering.
 */
package vet.inpulse.app.shared.analysis.ecg.service.impl

import kotlin.time.Clock
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.withContext
import okio.Buffer
import okio.Sink
import okio.Source
import okio.buffer
import vet.inpulse.app.AppDispatchers
import vet.inpulse.app.analysisLogModule
import vet.inpulse.app.shared.analysis.ecg.EcgAnalysisFileCache
import vet.inpulse.app.shared.analysis.ecg.data.report.EcgReportPagePdfState
import vet.inpulse.app.shared.analysis.ecg.data.report.EcgReportPdfStatus
import vet.inpulse.app.shared.analysis.ecg.data.viewstate.EcgReportViewPage
import vet.inpulse.app.shared.analysis.ecg.service.EcgReportPdfCachingBuilder
import vet.inpulse.app.shared.utils.generateHashForModel
import vet.inpulse.core.models.repository.StringsRepository
import vet.inpulse.core.pdfBuilder.shared.models.EcgCoverPage
import vet.inpulse.core.pdfBuilder.shared.models.HrvPage
import vet.inpulse.core.pdfBuilder.shared.models.WaveformChartPage
import vet.inpulse.core.pdfBuilder.shared.pdf.EcgReportPdfBuilder
import vet.inpulse.core.pdfBuilder.shared.pdf.EcgReportPdfBuilderResult

/**
 * The prefix supplier is a constructor parameter so the text placed before the date and time can
 * be swapped; by default it calls getGeneratedAt.
 */
class EcgReportPdfCachingBuilderImpl(
    internal val pdfBuilder: EcgReportPdfBuilder,
    private val fileCache: EcgAnalysisFileCache,
    private val stringsRepository: StringsRepository,
    private val getGeneratedAtPrefix: suspend () -> String = { getGeneratedAt() },
) : EcgReportPdfCachingBuilder {

    private val logger = analysisLogModule.getLogger(this::class)

    override fun buildCoverPage(
        reportId: Uuid,
        data: EcgCoverPage,
        viewPage: EcgReportViewPage.CoverPage,
    ): Flow<EcgReportPagePdfState> = flow {
        logger.d { "Building cover page pdf" }
        // The hash is taken before the timestamp is stamped in, so the time does not change the
        // cache key and a cache hit returns the cover with the time it was first built.
        val dataHash = generateHashForModel(data)
        // The lambda runs only on a cache miss, so the generated-at text is computed only when the
        // cover is actually rendered.
        buildPdfIfNecessary(reportId, viewPage, dataHash) { sink ->
            pdfBuilder.buildCoverPage(data.withGeneratedAt(buildGeneratedAtText()), sink)
        }
        logger.d { "Cover page pdf built" }
    }

    private suspend fun buildGeneratedAtText(): String {
        val prefix = getGeneratedAtPrefix()
        // One instant is read and reused, so the date and the time always describe the same
        // moment.
        val now = Clock.System.now().toEpochMilliseconds()
        // The parts are joined by single spaces, for example prefix "P" gives "P <date> <time>".
        return prefix + " " +
            stringsRepository.getDate(now) + " " +
            stringsRepository.getTime(now)
    }

    // The when is an expression over the cover versions, so it must cover every version; V1 is the
    // only branch here.
    private fun EcgCoverPage.withGeneratedAt(generatedAt: String): EcgCoverPage = when (this) {
        is EcgCoverPage.V1 -> this.copy(generatedAt = generatedAt)
    }

    override fun buildWaveformChartPage(
        reportId: Uuid,
        data: WaveformChartPage,
        viewPage: EcgReportViewPage.Waveform
    ): Flow<EcgReportPagePdfState> = flow {
        logger.d { "Building waveform chart pdf" }
        val dataHash = generateHashForModel(data)
        buildPdfIfNecessary(reportId, viewPage, dataHash) { sink ->
            pdfBuilder.buildWaveformChartPage(data, sink)
        }
        logger.d { "Waveform chart pdf built" }
    }

    override fun buildHrvPage(
        reportId: Uuid,
        data: HrvPage,
        viewPage: EcgReportViewPage.Hrv,
    ): Flow<EcgReportPagePdfState> = flow {
        logger.d { "Building hrv pdf" }
        val dataHash = generateHashForModel(data)
        buildPdfIfNecessary(reportId, viewPage, dataHash) { sink ->
            pdfBuilder.buildHrvPage(data, sink)
        }
        logger.d { "Hrv pdf built" }
    }

    // Emits a generating state first, then the cached or freshly built pdf state.
    private suspend fun FlowCollector<EcgReportPagePdfState>.buildPdfIfNecessary(
        reportId: Uuid,
        page: EcgReportViewPage,
        dataHash: String,
        build: suspend (sink: Sink) -> EcgReportPdfBuilderResult,
    ) {
        val initialState = EcgReportPagePdfState(
            viewPage = page,
            dataHash = dataHash,
            status = EcgReportPdfStatus.Generating,
        )

        // Emitting before any IO lets collectors show progress while the cache read or the build
        // runs.
        emit(initialState)

        // The cache read and the build run on the IO dispatcher, but both emits stay outside
        // withContext, because a flow must emit from its collector's context.
        val finalState = withContext(AppDispatchers.io) {
            // Any change in the page data changes the hash and forces a miss and a rebuild.
            val cachedPdfData = fileCache.readEcgReportPagePdf(reportId, page.id, dataHash)
            if (cachedPdfData != null) {
                initialState.copy(status = EcgReportPdfStatus.Generated(cachedPdfData))
            } else {
                // The same Buffer is the sink the builder writes to and the source later saved and
                // read back.
                val buffer = Buffer()
                val buildResult = build(buffer)

                updatePdfStateWithResult(initialState, reportId, buildResult, buffer)
            }
        }

        emit(finalState)
    }

    private suspend fun updatePdfStateWithResult(
        state: EcgReportPagePdfState,
        reportId: Uuid,
        result: EcgReportPdfBuilderResult,
        source: Source
    ): EcgReportPagePdfState = when (result) {
        EcgReportPdfBuilderResult.Success -> {
            val buffer = source.buffer()
            try {
                fileCache.saveEcgReportPagePdf(
                    reportId = reportId,
                    pageId = state.viewPage.id,
                    dataHash = state.dataHash,
                    source = buffer.peek(),
                )
                logger.d { "Page ${state.viewPage.id} saved to cache" }
            } catch (ex: Exception) {
                logger.w(ex) { "Failed to save page ${state.viewPage.id} to cache" }
            }
            // use closes the buffer once its bytes have been copied out.
            state.copy(status = EcgReportPdfStatus.Generated(buffer.use { it.readByteArray() }))
        }

        is EcgReportPdfBuilderResult.Error -> {
            logger.e { result.message }
            // Failed results are never saved to the cache, so the next request for this page
            // builds it again.
            state.copy(status = EcgReportPdfStatus.Error.Generic(result.message))
        }

        is EcgReportPdfBuilderResult.NetworkError -> {
            logger.w { "Network error generating pdf" }
            state.copy(status = EcgReportPdfStatus.Error.NetworkError)
        }
    }
}
