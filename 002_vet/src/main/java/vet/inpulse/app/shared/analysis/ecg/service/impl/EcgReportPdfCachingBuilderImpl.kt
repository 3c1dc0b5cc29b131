/*
 * Produces each ECG report page as a PDF, delivered as a flow of page states, and reuses a cached
 * file when one matches the report, page and a hash of the page's input data. Each public builder
 * hashes its page model and passes a page-specific render call to one shared helper. That helper
 * emits a Generating state, then on the IO dispatcher either reads the cached bytes or renders
 * into an in-memory buffer. A successful render is written to the file cache before its bytes are
 * read, and builder error results become error statuses. The flows are cold, so no work runs until
 * a collector subscribes.
 */
package vet.inpulse.app.shared.analysis.ecg.service.impl

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.withContext
import okio.Buffer
import okio.Sink
import okio.Source
import okio.buffer
import kotlin.uuid.Uuid
import vet.inpulse.app.AppDispatchers
import vet.inpulse.app.analysisLogModule
import vet.inpulse.app.shared.analysis.ecg.EcgAnalysisFileCache
import vet.inpulse.app.shared.analysis.ecg.data.report.EcgReportPagePdfState
import vet.inpulse.app.shared.analysis.ecg.data.report.EcgReportPdfStatus
import vet.inpulse.app.shared.analysis.ecg.data.viewstate.EcgReportViewPage
import vet.inpulse.app.shared.analysis.ecg.service.EcgReportPdfCachingBuilder
import vet.inpulse.app.shared.utils.generateHashForModel
import vet.inpulse.core.pdfBuilder.shared.models.EcgCoverPage
import vet.inpulse.core.pdfBuilder.shared.models.HrvPage
import vet.inpulse.core.pdfBuilder.shared.models.WaveformChartPage
import vet.inpulse.core.pdfBuilder.shared.builders.ecg.EcgReportPdfBuilder
import vet.inpulse.core.pdfBuilder.shared.models.ReportPdfBuilderResult as EcgReportPdfBuilderResult
import vet.inpulse.shared.log.LoggerInterface

/**
 * Holds no mutable state of its own, so calls for different pages can run independently. The cache
 * key is always report id, page id and data hash.
 */
internal class EcgReportPdfCachingBuilderImpl(
    private val pdfBuilder: EcgReportPdfBuilder,
    private val fileCache: EcgAnalysisFileCache,
) : EcgReportPdfCachingBuilder {

    private val logger: LoggerInterface = analysisLogModule.getLogger(this::class)

    override fun buildCoverPage(
        reportId: Uuid,
        data: EcgCoverPage,
        viewPage: EcgReportViewPage.CoverPage,
    ): Flow<EcgReportPagePdfState> = flow {
        logger.d { "Building cover page pdf" }
        // The hash is part of the cache key, so cover data that hashes differently misses the
        // cache and is rendered again. The hash is also copied into every emitted state.
        val dataHash = generateHashForModel(data)
        buildPdfIfNecessary(
            reportId = reportId,
            page = viewPage,
            dataHash = dataHash,
            build = { pdfBuilder.generateCoverPagePdf(data, this) },
        )
        logger.d { "Cover page pdf built" }
    }

    override fun buildWaveformChartPage(
        reportId: Uuid,
        data: WaveformChartPage,
        viewPage: EcgReportViewPage.Waveform,
    ): Flow<EcgReportPagePdfState> = flow {
        logger.d { "Building waveform chart pdf" }
        val dataHash = generateHashForModel(data)
        buildPdfIfNecessary(
            reportId = reportId,
            page = viewPage,
            dataHash = dataHash,
            build = { pdfBuilder.generateWaveformChartPagePdf(data, this) },
        )
        logger.d { "Waveform chart pdf built" }
    }

    override fun buildHrvPage(
        reportId: Uuid,
        data: HrvPage,
        viewPage: EcgReportViewPage.Hrv,
    ): Flow<EcgReportPagePdfState> = flow {
        logger.d { "Building hrv pdf" }
        val dataHash = generateHashForModel(data)
        buildPdfIfNecessary(
            reportId = reportId,
            page = viewPage,
            dataHash = dataHash,
            build = { pdfBuilder.generateHrvPagePdf(data, this) },
        )
        logger.d { "Hrv pdf built" }
    }

    /**
     * An extension on FlowCollector so it can emit. On normal completion it emits exactly two
     * states: Generating, then a Generated or error state with the same page and hash. If the
     * cache read or build throws, only the first state is emitted and the exception reaches the
     * collector.
     */
    private suspend fun FlowCollector<EcgReportPagePdfState>.buildPdfIfNecessary(
        reportId: Uuid,
        page: EcgReportViewPage,
        dataHash: String,
        build: suspend Sink.() -> EcgReportPdfBuilderResult,
    ) {
        val initialState = EcgReportPagePdfState(
            viewPage = page,
            dataHash = dataHash,
            status = EcgReportPdfStatus.Generating,
        )
        emit(initialState)
        // Cache access and rendering are moved to the IO dispatcher, but both emits stay outside
        // withContext because the flow builder does not allow emitting from a different coroutine
        // context.
        val finalState = withContext(AppDispatchers.io) {
            // Check cache first
            fileCache.loadEcgReportPagePdf(
                reportId = reportId,
                pageId = page.id,
                hash = dataHash,
            )
                ?.buffer()
                ?.use { it.readByteArray() }
                ?.let { cachedFileData ->
                    logger.d { "Using cached page pdf" }
                    // Update state with cached pdf data
                    return@withContext initialState.copy(
                        status = EcgReportPdfStatus.Generated(cachedFileData),
                    )
                }
            // No cache, generate pdf page from data
            val buffer = Buffer()
            // This is reached only when the cache lookup returns null. A cache hit leaves the
            // block early through return@withContext and skips rendering.
            val buildResult = build(buffer)
            initialState.updatePdfStateWithResult(
                reportId = reportId,
                result = buildResult,
                // Closed once the pdf bytes have been read
                source = buffer,
            )
        }
        emit(finalState)
    }

    private suspend fun EcgReportPagePdfState.updatePdfStateWithResult(
        reportId: Uuid,
        result: EcgReportPdfBuilderResult,
        source: Source,
    ): EcgReportPagePdfState =
        when (result) {
            EcgReportPdfBuilderResult.Success -> {
                // The buffer is wrapped as a BufferedSource so it can be peeked for the cache
                // write and then read in full for the state.
                val pdfData = source
                    .buffer()
                    .run {
                        // Try to save pdf to cache, ignore error
                        try {
                            // A failure to save is only logged. The bytes are still read and
                            // returned, so the page is shown but will be rendered again next time.
                            fileCache.saveEcgReportPagePdf(
                                reportId = reportId,
                                pageId = viewPage.id,
                                hash = dataHash,
                                // Peek so the buffer can still be read after saving
                                source = peek(),
                            )
                            logger.d { "Page ${viewPage.id} saved to cache" }
                        } catch (ex: Exception) {
                            logger.w(ex) { "Failed to save page ${viewPage.id} to cache" }
                        }
                        // Reads every rendered byte and then closes the source.
                        use { buffer ->
                            buffer.readByteArray()
                        }
                    }
                copy(
                    status = EcgReportPdfStatus.Generated(
                        data = pdfData,
                    )
                )
            }

            is EcgReportPdfBuilderResult.Error -> {
                // The builder's message is logged and also carried into the Generic error status,
                // so the collector sees the same text.
                logger.e {
                    result.message
                }
                copy(
                    status = EcgReportPdfStatus.Error.Generic(
                        message = result.message,
                    )
                )
            }

            is EcgReportPdfBuilderResult.NetworkError -> {
                // No message is kept here. The distinct NetworkError status lets collectors treat
                // network failures apart from other generation errors.
                logger.w {
                    "Network error generating pdf"
                }
                copy(
                    status = EcgReportPdfStatus.Error.NetworkError
                )
            }
        }
}
