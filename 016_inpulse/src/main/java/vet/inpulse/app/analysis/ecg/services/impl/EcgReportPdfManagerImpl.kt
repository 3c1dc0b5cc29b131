/*
 * Turns an ECG report into PDF page bytes and merges them into one output file. Each page first
 * gets a data model from modelAssembler on the computation dispatcher. A successful model goes to
 * cachingBuilder, which returns a flow of page states. A failed model becomes a single Error
 * state. buildFullPdfFromDefinition reads the per-page state lists from
 * createAllPdfPagesFromDefinition, stops at the first error, and passes the generated byte arrays
 * to mergePagesToSinglePdf, which writes them through pdfMerger on the io dispatcher. The internal
 * page builders share a lock object and an order-keyed state map, and both reach the collector
 * only through the PageStateEmitter they are given.
 */
package vet.inpulse.app.analysis.ecg.services.impl

import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.runningFold
import kotlinx.coroutines.withContext
import kotlin.uuid.Uuid
import okio.Path
import vet.inpulse.app.AppDispatchers
import vet.inpulse.app.analysisLogModule
import vet.inpulse.app.analysis.ecg.services.EcgReportPdfModelAssembler
import vet.inpulse.app.analysis.ecg.services.EcgReportPdfModelResult
import vet.inpulse.app.shared.analysis.downloader.ecgAnalysis.EcgAnalysisRecordInfos
import vet.inpulse.app.shared.analysis.downloader.ecgAnalysis.BuildEcgReportPdfResult
import vet.inpulse.app.shared.analysis.downloader.ecgAnalysis.EcgReportPdfState
import vet.inpulse.app.shared.analysis.ecg.data.AnalysisWaveform
import vet.inpulse.app.shared.analysis.ecg.data.AnalysisWaveformsInfos
import vet.inpulse.app.shared.analysis.ecg.data.Cardiologist
import vet.inpulse.app.shared.analysis.ecg.data.report.EcgReportPagePdfState
import vet.inpulse.app.shared.analysis.ecg.data.report.EcgReportPdfStatus
import vet.inpulse.app.shared.analysis.ecg.service.EcgReportPdfCachingBuilder
import vet.inpulse.app.shared.analysis.ecg.service.EcgReportPdfManager
import vet.inpulse.core.models.model.EcgAnalysis
import vet.inpulse.core.models.model.EcgReport
import vet.inpulse.core.models.model.EcgReportChartPage
import vet.inpulse.core.models.model.EcgRhythmAnalysis
import vet.inpulse.core.models.model.EcgReportParameter
import vet.inpulse.core.models.model.FilterPipeline
import vet.inpulse.core.models.model.HrvPoint
import vet.inpulse.core.pdfBuilder.merger.PdfMerger
import vet.inpulse.shared.log.LoggerInterface
import vet.inpulse.shared.models.EcgGain
import vet.inpulse.shared.models.EcgSpeed
import vet.inpulse.shared.models.PageOrientation
import kotlin.ranges.IntRange
import org.jetbrains.compose.resources.getString
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.failed_to_generate_pdf
import zalnenex.app.generated.resources.failed_to_merge_pdf_files

/**
 * Hands one page state, under its page order, to the collector of all page states (statesLock,
 * states, order, state).
 */
internal typealias PageStateEmitter =
    suspend (Any, MutableMap<Int, EcgReportPagePdfState>, Int, EcgReportPagePdfState) -> Unit

/**
 * Combines three collaborators: modelAssembler turns report data into page models, cachingBuilder
 * renders a model into page states carrying PDF bytes, and pdfMerger joins page bytes into the
 * output file.
 */
class EcgReportPdfManagerImpl(
    private val cachingBuilder: EcgReportPdfCachingBuilder,
    private val pdfMerger: PdfMerger,
    private val modelAssembler: EcgReportPdfModelAssembler,
) : EcgReportPdfManager {

    /**
     * Only mergePagesToSinglePdf logs through this, once on success and once on failure.
     */
    private val logger: LoggerInterface = analysisLogModule.getLogger(this::class)

    /**
     * Emits Generating first, then either a single FailedToGeneratePages error or everything the
     * merge flow emits.
     */
    override suspend fun buildFullPdfFromDefinition(
        reportId: Uuid,
        recordInfos: EcgAnalysisRecordInfos,
        ecgReport: EcgReport?,
        cardiologist: Cardiologist?,
        waveforms: List<AnalysisWaveform>,
        outputFile: Path,
    ): Flow<EcgReportPdfState> = flow {
        emit(EcgReportPdfState.Generating)
        // Holds the last state list the predicate saw; when no list contains an error, this ends
        // as the final list the page flow produced.
        var pdfStates: List<EcgReportPagePdfState> = emptyList()
        // firstOrNull stops collecting at the first list that holds an Error page, which cancels
        // the page producers. It returns null only when the flow completes without such a list, so
        // a non-null value means at least one page failed.
        val error = createAllPdfPagesFromDefinition(
            reportId = reportId,
            recordInfos = recordInfos,
            ecgReport = ecgReport,
            cardiologist = cardiologist,
            waveforms = waveforms,
        ).firstOrNull { states ->
            pdfStates = states
            // One failed page is enough to abandon the whole report, even if every other page has
            // generated.
            states.any { it.status is EcgReportPdfStatus.Error }
        }

        // Pages whose status is not Generated are dropped without notice. For example, a final
        // list of [Generated(a), Generated(b), Generated(c)] yields [a, b, c] in list order, and
        // that order becomes the page order of the merged file.
        val pdfs = pdfStates.mapNotNull {
            when (val status = it.status) {
                is EcgReportPdfStatus.Generated -> status.data
                else -> null
            }
        }
        // pdfs is empty when the page flow emitted no list at all, because pdfStates then stays
        // emptyList(). That case gets the same error as a failed page.
        if (error != null || pdfs.isEmpty()) {
            emit(
                EcgReportPdfState.Error(
                    BuildEcgReportPdfResult.Error.FailedToGeneratePages,
                    getString(Res.string.failed_to_generate_pdf)
                )
            )
            // Returning here keeps the merge from running on a partial or empty page set.
            return@flow
        }
        // The merge flow emits its own Generating, so a collector sees Generating twice before the
        // final Generated or Error.
        mergePagesToSinglePdf(
            pdfPages = pdfs,
            outputFile = outputFile,
        ).collect { emit(it) }
    }

    /**
     * channelFlow allows page states to be sent from several coroutines at once; the extension
     * called below receives this ProducerScope and the manager so it can reach the internal page
     * builders.
     */
    override suspend fun createAllPdfPagesFromDefinition(
        reportId: Uuid,
        recordInfos: EcgAnalysisRecordInfos,
        ecgReport: EcgReport?,
        cardiologist: Cardiologist?,
        waveforms: List<AnalysisWaveform>,
    ): Flow<List<EcgReportPagePdfState>> = channelFlow {
        // The pages come from the report's analysis definition; each page state is sent with all
        // the states known so far, in page order.
        this.createAllPdfPagesFromDefinition(
            manager = this@EcgReportPdfManagerImpl,
            ecgReport = ecgReport,
            reportId = reportId,
            recordInfos = recordInfos,
            cardiologist = cardiologist,
            waveforms = waveforms,
        )
    }

    /**
     * Builds the cover page and hands every state it goes through to [emit] under order 0.
     */
    internal suspend fun buildCoverPage(
        reportId: Uuid,
        recordInfos: EcgAnalysisRecordInfos,
        cardiologist: Cardiologist?,
        ecgReport: EcgReport?,
        analysisDefinition: EcgAnalysis.V1,
        emit: PageStateEmitter,
        receiver: ProducerScope<List<EcgReportPagePdfState>>,
        statesLock: Any,
        states: MutableMap<Int, EcgReportPagePdfState>,
    ) {
        // The cover page always takes order 0. When ecgReport is null, both comments and
        // conclusion are passed as null while the report parameters still come from the
        // definition.
        buildCoverPagePdf(
            reportId = reportId,
            recordInfos = recordInfos,
            cardiologist = cardiologist,
            reportComments = ecgReport?.comments,
            reportConclusion = ecgReport?.conclusion,
            reportParameters = analysisDefinition.reportParameters,
        ).collect { state -> emit(statesLock, states, 0, state) }
    }

    /**
     * Builds one Mini-Holter page of the definition and hands its states to [emit] under [order].
     */
    internal suspend fun buildMiniHolterPage(
        page: EcgReportChartPage.Waveform.MiniHolter.V1,
        waveformsInfos: AnalysisWaveformsInfos,
        waveforms: List<AnalysisWaveform>,
        recordInfos: EcgAnalysisRecordInfos,
        filters: FilterPipeline?,
        reportId: Uuid,
        order: Int,
        emit: PageStateEmitter,
        receiver: ProducerScope<List<EcgReportPagePdfState>>,
        statesLock: Any,
        states: MutableMap<Int, EcgReportPagePdfState>,
    ) {
        // Only model assembly runs on the computation dispatcher. The cachingBuilder flow is
        // collected afterwards in the caller's context.
        val result = withContext(AppDispatchers.computation) {
            modelAssembler.assembleMiniholterFromDefinition(
                ecgReportChartPage = page,
                waveformsInfos = waveformsInfos,
                waveforms = waveforms,
                recordInfos = recordInfos,
                filters = filters,
            )
        }
        // A Failure still carries the viewPage, so the error state stays tied to its page. Its
        // CreateModelFailed status is an EcgReportPdfStatus.Error, which makes
        // buildFullPdfFromDefinition abandon the report.
        when (result) {
            is EcgReportPdfModelResult.Success -> cachingBuilder.buildWaveformChartPage(
                reportId = reportId,
                data = result.dataModel,
                viewPage = result.viewPage,
            )

            is EcgReportPdfModelResult.Failure -> flowOf(
                EcgReportPagePdfState(
                    viewPage = result.viewPage,
                    dataHash = "",
                    status = EcgReportPdfStatus.Error.CreateModelFailed,
                )
            )
        }.collect { state -> emit(statesLock, states, order, state) }
    }

    /**
     * Builds one parallel page of the definition and hands its states to [emit] under [order].
     */
    internal suspend fun buildParallelPage(
        page: EcgReportChartPage.Waveform.Parallel.V1,
        waveformsInfos: AnalysisWaveformsInfos,
        waveforms: List<AnalysisWaveform>,
        recordInfos: EcgAnalysisRecordInfos,
        filters: FilterPipeline?,
        reportId: Uuid,
        order: Int,
        emit: PageStateEmitter,
        receiver: ProducerScope<List<EcgReportPagePdfState>>,
        statesLock: Any,
        states: MutableMap<Int, EcgReportPagePdfState>,
    ) {
        // Same steps as the Mini-Holter page, except that the parallel assembler takes all the
        // waveforms of the definition page.
        val result = withContext(AppDispatchers.computation) {
            modelAssembler.assembleParallelFromDefinition(
                ecgReportChartPage = page,
                waveformsInfos = waveformsInfos,
                waveforms = waveforms,
                recordInfos = recordInfos,
                filters = filters,
            )
        }
        // Success and failure are handled exactly as for the Mini-Holter page; every state goes to
        // emit under this page's order.
        when (result) {
            is EcgReportPdfModelResult.Success -> cachingBuilder.buildWaveformChartPage(
                reportId = reportId,
                data = result.dataModel,
                viewPage = result.viewPage,
            )

            is EcgReportPdfModelResult.Failure -> flowOf(
                EcgReportPagePdfState(
                    viewPage = result.viewPage,
                    dataHash = "",
                    status = EcgReportPdfStatus.Error.CreateModelFailed,
                )
            )
        }.collect { state -> emit(statesLock, states, order, state) }
    }

    /**
     * Builds the HRV page of the definition and hands its states to [emit] under [order].
     */
    internal suspend fun buildHrvPage(
        rhythmAnalysis: EcgRhythmAnalysis,
        waveformsInfos: AnalysisWaveformsInfos,
        page: EcgReportChartPage.Hrv.V1,
        recordInfos: EcgAnalysisRecordInfos,
        reportId: Uuid,
        order: Int,
        emit: PageStateEmitter,
        receiver: ProducerScope<List<EcgReportPagePdfState>>,
        statesLock: Any,
        states: MutableMap<Int, EcgReportPagePdfState>,
    ) {
        // The HRV model comes from the rhythm analysis rather than raw waveforms, and no filter
        // pipeline is applied.
        val result = withContext(AppDispatchers.computation) {
            modelAssembler.assembleHrvFromDefinition(
                rhythmRootAnalysis = rhythmAnalysis,
                waveformsInfos = waveformsInfos,
                ecgReportChartPage = page,
                recordInfos = recordInfos,
            )
        }
        // A successful HRV model is rendered by cachingBuilder.buildHrvPage rather than the
        // waveform chart builder.
        when (result) {
            is EcgReportPdfModelResult.Success -> cachingBuilder.buildHrvPage(
                reportId = reportId,
                data = result.dataModel,
                viewPage = result.viewPage,
            )

            is EcgReportPdfModelResult.Failure -> flowOf(
                EcgReportPagePdfState(
                    viewPage = result.viewPage,
                    dataHash = "",
                    status = EcgReportPdfStatus.Error.CreateModelFailed,
                )
            )
        }.collect { state -> emit(statesLock, states, order, state) }
    }

    /**
     * Model assembly runs when this suspend function is called, not when the returned flow is
     * collected. Only the cachingBuilder rendering is deferred until collection.
     */
    override suspend fun buildCoverPagePdf(
        reportId: Uuid,
        recordInfos: EcgAnalysisRecordInfos,
        cardiologist: Cardiologist?,
        reportComments: String?,
        reportConclusion: String?,
        reportParameters: List<EcgReportParameter>?,
    ): Flow<EcgReportPagePdfState> {
        // All cover-page text inputs are passed through as they are, nulls included; how nulls are
        // handled is left to the assembler.
        val result = withContext(AppDispatchers.computation) {
            modelAssembler.assembleCoverPage(
                reportId = reportId,
                recordInfos = recordInfos,
                cardiologist = cardiologist,
                reportComments = reportComments,
                reportConclusion = reportConclusion,
                reportParameters = reportParameters,
            )
        }
        // Failure yields a one-element flow with an empty dataHash, so callers always get a flow
        // to collect, whatever the outcome.
        return when (result) {
            is EcgReportPdfModelResult.Success -> cachingBuilder.buildCoverPage(
                reportId = reportId,
                data = result.dataModel,
                viewPage = result.viewPage,
            )

            is EcgReportPdfModelResult.Failure -> flowOf(
                EcgReportPagePdfState(
                    viewPage = result.viewPage,
                    dataHash = "",
                    status = EcgReportPdfStatus.Error.CreateModelFailed,
                )
            )
        }
    }

    /**
     * Builds a single Mini-Holter page from explicit lead data instead of a report definition.
     * pageId is passed through to the assembler, which sets the page identity in the result's
     * viewPage.
     */
    override suspend fun buildMiniHolterWaveformChartPagePdf(
        reportId: Uuid,
        downSampledAbsoluteIndexes: IntRange,
        leadName: String,
        speed: EcgSpeed,
        gain: EcgGain,
        leadData: List<Float>,
        samplingFrequency: Float,
        recordInfos: EcgAnalysisRecordInfos,
        waveformSeparatorIndexes: List<Int>,
        filters: FilterPipeline?,
        chartLines: Int,
        orientation: PageOrientation,
        pageId: Uuid,
    ): Flow<EcgReportPagePdfState> {
        // downSampledAbsoluteIndexes, chartLines and orientation go to the assembler unchanged;
        // this method applies no range checks of its own.
        val result = withContext(AppDispatchers.computation) {
            modelAssembler.assembleMiniholter(
                leadName = leadName,
                leadData = leadData,
                speed = speed,
                gain = gain,
                filters = filters,
                waveformSeparatorIndexes = waveformSeparatorIndexes,
                samplingFrequency = samplingFrequency,
                downSampledAbsoluteIndexes = downSampledAbsoluteIndexes,
                recordInfos = recordInfos,
                chartLines = chartLines,
                orientation = orientation,
                pageId = pageId,
            )
        }

        // Rendering is the same waveform chart step used for definition-based Mini-Holter pages,
        // so both paths share cachingBuilder.
        return when (result) {
            is EcgReportPdfModelResult.Success -> cachingBuilder.buildWaveformChartPage(
                reportId = reportId,
                data = result.dataModel,
                viewPage = result.viewPage,
            )

            is EcgReportPdfModelResult.Failure -> flowOf(
                EcgReportPagePdfState(
                    viewPage = result.viewPage,
                    dataHash = "",
                    status = EcgReportPdfStatus.Error.CreateModelFailed,
                )
            )
        }
    }

    /**
     * Builds a parallel page from explicit (lead name, samples) pairs. Unlike the Mini-Holter
     * variant, it takes no single lead and no chartLines.
     */
    override suspend fun buildParallelWaveformChartPagePdf(
        reportId: Uuid,
        downSampledAbsoluteIndexes: IntRange,
        speed: EcgSpeed,
        gain: EcgGain,
        samplingFrequency: Float,
        leadsData: List<Pair<String, List<Float>>>,
        recordInfos: EcgAnalysisRecordInfos,
        waveformSeparatorIndexes: List<Int>,
        filters: FilterPipeline?,
        orientation: PageOrientation,
        pageId: Uuid,
    ): Flow<EcgReportPagePdfState> {
        // Each pair in leadsData is passed through as given; the assembler handles their order and
        // length.
        val result = withContext(AppDispatchers.computation) {
            modelAssembler.assembleParallel(
                leadsData = leadsData,
                speed = speed,
                gain = gain,
                filters = filters,
                waveformSeparatorIndexes = waveformSeparatorIndexes,
                samplingFrequency = samplingFrequency,
                downSampledAbsoluteIndexes = downSampledAbsoluteIndexes,
                recordInfos = recordInfos,
                orientation = orientation,
                pageId = pageId,
            )
        }

        // Goes through the same waveform chart builder as the Mini-Holter page, so both page kinds
        // share one rendering path.
        return when (result) {
            is EcgReportPdfModelResult.Success -> cachingBuilder.buildWaveformChartPage(
                reportId = reportId,
                data = result.dataModel,
                viewPage = result.viewPage,
            )

            is EcgReportPdfModelResult.Failure -> flowOf(
                EcgReportPagePdfState(
                    viewPage = result.viewPage,
                    dataHash = "",
                    status = EcgReportPdfStatus.Error.CreateModelFailed,
                )
            )
        }
    }

    /**
     * Builds an HRV page from precomputed HRV series and heart-rate figures instead of a rhythm
     * analysis.
     */
    override suspend fun buildHrvPagePdf(
        reportId: Uuid,
        absoluteIndexes: IntRange,
        hrvData: List<List<HrvPoint>>,
        histogramStep: Int,
        minimumHeartRate: Int,
        meanHeartRate: Int,
        maximumHeartRate: Int,
        recordInfos: EcgAnalysisRecordInfos,
        waveformsInfos: AnalysisWaveformsInfos,
        pageId: Uuid,
    ): Flow<EcgReportPagePdfState> {
        // histogramStep and the minimum, mean and maximum heart rates go to the assembler
        // unchanged, with no checks here.
        val result = withContext(AppDispatchers.computation) {
            modelAssembler.assembleHrv(
                hrvData = hrvData,
                histogramStep = histogramStep,
                minimumHeartRate = minimumHeartRate,
                meanHeartRate = meanHeartRate,
                maximumHeartRate = maximumHeartRate,
                absoluteIndexes = absoluteIndexes,
                waveformsInfos = waveformsInfos,
                recordInfos = recordInfos,
                pageId = pageId,
            )
        }
        // Failure produces the same CreateModelFailed state as every other page kind, so all page
        // builders report model errors in one way.
        return when (result) {
            is EcgReportPdfModelResult.Success -> cachingBuilder.buildHrvPage(
                reportId = reportId,
                data = result.dataModel,
                viewPage = result.viewPage,
            )

            is EcgReportPdfModelResult.Failure -> flowOf(
                EcgReportPagePdfState(
                    viewPage = result.viewPage,
                    dataHash = "",
                    status = EcgReportPdfStatus.Error.CreateModelFailed,
                )
            )
        }
    }

    /**
     * Emits Generating, then a Generated state when the merge succeeds and an Error state when it
     * fails.
     */
    override suspend fun mergePagesToSinglePdf(
        pdfPages: List<ByteArray>,
        outputFile: Path,
    ): Flow<EcgReportPdfState> = flow {
        emit(EcgReportPdfState.Generating)

        // Writing the file happens on the io dispatcher, while the emits stay outside withContext
        // because a flow builder may not emit from a different context.
        val result = withContext(AppDispatchers.io) {
            pdfMerger.mergePdfFilesFromBytes(pdfPages, outputFile)
        }

        // The success state is emitted before the log line, so collectors are notified first.
        if (result.isSuccess) {
            emit(EcgReportPdfState.Generated(BuildEcgReportPdfResult.Success))
            logger.d { "Pdf pages merged successfully" }
        }

        // A failure is read from exceptionOrNull rather than an else branch. It is logged with its
        // exception, and the collector only receives the localized failed_to_merge_pdf_files
        // message.
        result.exceptionOrNull()?.let {
            logger.e(it) { "Failed to merge pdf pages" }
            emit(
                EcgReportPdfState.Error(
                    BuildEcgReportPdfResult.Error.FailedToMergePages,
                    getString(Res.string.failed_to_merge_pdf_files)
                )
            )
        }
    }
}
