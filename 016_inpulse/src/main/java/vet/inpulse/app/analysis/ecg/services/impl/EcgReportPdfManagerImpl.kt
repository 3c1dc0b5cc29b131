package vet.inpulse.app.analysis.ecg.services.impl

import kotlinx.coroutines.channels.SendChannel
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
import vet.inpulse.app.AppConfig
import vet.inpulse.app.AppDispatchers
import vet.inpulse.app.analysisLogModule
import vet.inpulse.app.analysis.ecg.services.EcgReportPdfModelAssembler
import vet.inpulse.app.analysis.ecg.services.EcgReportPdfModelResult
import vet.inpulse.app.shared.analysis.downloader.ecgAnalysis.EcgAnalysisRecordInfos
import vet.inpulse.app.shared.analysis.downloader.ecgAnalysis.EcgReportPdfState
import vet.inpulse.app.shared.analysis.ecg.data.AnalysisWaveform
import vet.inpulse.app.shared.analysis.ecg.data.AnalysisWaveformsInfos
import vet.inpulse.app.shared.analysis.ecg.data.Cardiologist
import vet.inpulse.app.shared.analysis.ecg.data.report.EcgReportPagePdfState
import vet.inpulse.app.shared.analysis.ecg.data.report.EcgReportPdfStatus
import vet.inpulse.app.shared.analysis.ecg.data.viewstate.EcgReportViewType
import vet.inpulse.app.shared.analysis.ecg.service.EcgReportPdfCachingBuilder
import vet.inpulse.app.shared.analysis.ecg.service.EcgReportPdfManager
import vet.inpulse.core.models.model.EcgReport
import vet.inpulse.core.models.model.EcgReportParameter
import vet.inpulse.core.models.model.FilterPipeline
import vet.inpulse.core.models.model.HrvPoint
import vet.inpulse.core.pdfBuilder.merger.PdfMerger
import vet.inpulse.shared.log.LoggerInterface
import vet.inpulse.shared.models.EcgGain
import vet.inpulse.shared.models.EcgSpeed
import vet.inpulse.shared.models.PageOrientation
import kotlin.ranges.IntRange

class EcgReportPdfManagerImpl(
    private val cachingBuilder: EcgReportPdfCachingBuilder,
    private val pdfMerger: PdfMerger,
    private val modelAssembler: EcgReportPdfModelAssembler,
) : EcgReportPdfManager {

    private val logger: LoggerInterface = analysisLogModule.getLogger(this::class)

    override suspend fun buildFullPdfFromDefinition(
        reportId: Uuid,
        recordInfos: EcgAnalysisRecordInfos,
        ecgReport: EcgReport?,
        cardiologist: Cardiologist?,
        waveforms: List<AnalysisWaveform>,
        outputFile: Path,
    ): Flow<EcgReportPdfState> = flow {
        // This is emitted before any page work starts, so the UI can show progress even if the
        // build fails at once.
        emit(EcgReportPdfState.Generating)
        var pdfStates: List<EcgReportPagePdfState> = emptyList()
        // firstOrNull stops collecting at the first snapshot that holds an error page, which
        // cancels the remaining page builds. If no snapshot has an error, it returns null after
        // the flow completes, and pdfStates then holds the last and most complete snapshot.
        val error = createAllPdfPagesFromDefinition(
            reportId = reportId,
            recordInfos = recordInfos,
            ecgReport = ecgReport,
            cardiologist = cardiologist,
            waveforms = waveforms,
        ).firstOrNull { states ->
            pdfStates = states
            states.any { it.status is EcgReportPdfStatus.Error }
        }

        // Only pages in the Generated status give bytes for merging. Pages left in any other
        // non-error status are dropped without a signal.
        val pdfs = pdfStates.mapNotNull {
            when (val status = it.status) {
                is EcgReportPdfStatus.Generated -> status.data
                else -> null
            }
        }
        // An empty list also fails the build. This happens with an empty definition, or when every
        // page type falls through to the else branch, so the merger never receives zero pages.
        if (error != null || pdfs.isEmpty()) {
            emit(EcgReportPdfState.Error.FailedToGeneratePages)
            return@flow
        }
        // The merge flow emits Generating again, so collectors see Generating twice before
        // Generated or an error.
        mergePagesToSinglePdf(
            pdfPages = pdfs,
            outputFile = outputFile,
        ).collect { emit(it) }
    }

    override suspend fun createAllPdfPagesFromDefinition(
        reportId: Uuid,
        recordInfos: EcgAnalysisRecordInfos,
        ecgReport: EcgReport?,
        cardiologist: Cardiologist?,
        waveforms: List<AnalysisWaveform>,
    ): Flow<List<EcgReportPagePdfState>> = channelFlow {
        // A report without a definition, or a null report, falls back to the default template.
        // Pages are built in pageOrder, but the final order comes from the sort in the fold below.
        val definition = (ecgReport?.reportDefinition ?: AppConfig.Reports.DefaultHtmlReportTemplate)
            .sortedBy { it.pageOrder }

        // This is built once and shared by every page. Separator indexes, sampling frequency and
        // HRV values therefore come from all waveforms together.
        val waveformsInfos = AnalysisWaveformsInfos(waveforms)

        logger.d { "Building full pdf for ${definition.size} pages" }

        val multiFlows = definition.flatMap { page ->
            when (page.pageType) {
                EcgReportViewType.CoverPage -> listOf(
                    buildCoverPagePdf(
                        reportId = reportId,
                        recordInfos = recordInfos,
                        cardiologist = cardiologist,
                        reportComments = ecgReport?.reportComment?.comment,
                        reportConclusion = ecgReport?.reportConclusion?.conclusion,
                        reportParameters = ecgReport?.reportParameters
                    )
                )

                EcgReportViewType.WaveformChart -> {
                    // Only the first waveform is charted. With no waveforms this page type adds no
                    // flow, so the page is absent from the output rather than reported as an
                    // error.
                    val waveform = waveforms.firstOrNull()

                    waveform?.let {
                        listOf(
                            buildMiniHolterWaveformChartPagePdf(
                                reportId = reportId,
                                downSampledAbsoluteIndexes = it.downSampledIndexes,
                                leadName = it.snapshot.leadName,
                                speed = it.snapshot.speed,
                                gain = it.snapshot.gain,
                                leadData = it.snapshot.downSampledMiniHolterData.toList(),
                                samplingFrequency = it.snapshot.samplingFrequency,
                                recordInfos = recordInfos,
                                waveformSeparatorIndexes = waveformsInfos.waveformSeparatorIndexes,
                                filters = it.snapshot.filters,
                                chartLines = page.chartLines,
                                orientation = page.orientation,
                                pageId = page.id
                            )
                        )
                    } ?: listOf()
                }

                EcgReportViewType.Holter,
                EcgReportViewType.MiniHolter -> {
                    // Each lead keeps its own name, so the parallel chart gets one series per
                    // waveform, in the order of the waveforms list.
                    val leadsData = waveforms.map { waveform ->
                        waveform.snapshot.leadName to waveform.snapshot.downSampledMiniHolterData.asList()
                    }

                    listOf(
                        buildParallelWaveformChartPagePdf(
                            reportId = reportId,
                            downSampledAbsoluteIndexes = waveformsInfos.absoluteDownSampledIndexes,
                            speed = page.gridSpeed,
                            gain = page.gridGain,
                            samplingFrequency = waveformsInfos.samplingFrequency,
                            leadsData = leadsData,
                            recordInfos = recordInfos,
                            waveformSeparatorIndexes = waveformsInfos.waveformSeparatorIndexes,
                            filters = waveforms.firstOrNull()?.snapshot?.filters,
                            orientation = page.orientation,
                            pageId = page.id
                        )
                    )
                }

                EcgReportViewType.HrvPlots -> listOf(
                    buildHrvPagePdf(
                        reportId = reportId,
                        absoluteIndexes = waveformsInfos.absoluteDownSampledIndexes,
                        hrvData = waveformsInfos.hrvData,
                        histogramStep = waveformsInfos.histogramStep,
                        minimumHeartRate = waveformsInfos.minimumHeartRate,
                        meanHeartRate = waveformsInfos.meanHeartRate,
                        maximumHeartRate = waveformsInfos.maximumHeartRate,
                        recordInfos = recordInfos,
                        waveformsInfos = waveformsInfos,
                        pageId = page.id
                    )
                )

                else -> listOf()
            }
        }

        val allFlows = multiFlows.flatMap(::splitFlowByTypeIfNeeded)

        // The channel is captured so the fold can push every intermediate snapshot out of the
        // channelFlow. The fold's own result is discarded by collect().
        val pdfStatesCollector: SendChannel<List<EcgReportPagePdfState>> = this.channel

        // The merged flows run concurrently and their emissions interleave in no fixed order. The
        // fold below rebuilds a consistent ordered list after every emission.
        allFlows.merge()
            .map { pdfState -> pdfState.validPdfState() }
            .runningFold(mutableListOf<EcgReportPagePdfState>()) { acc, pdfState ->
                // Replace the previous state of the same page and keep the pages in view order
                val accIndex = acc.indexOfFirst { it.parallelIdentifier == pdfState.parallelIdentifier && it.index == pdfState.index }
                if (accIndex != -1) {
                    acc.removeAt(accIndex)
                }
                acc.add(pdfState)

                // Kotlin's sortBy is stable. Sorting by index first and then by viewOrder gives
                // pages ordered by viewOrder, with index order kept inside each view. Swapping
                // these two lines would order by index alone.
                acc.sortBy { it.index }
                acc.sortBy { it.viewData.viewOrder }

                // A copy is sent because acc keeps being mutated by later emissions. Sending acc
                // itself would let receivers see the list change under them.
                pdfStatesCollector.send(acc.toList())
                acc
            }.collect()
    }

    override suspend fun buildCoverPagePdf(
        reportId: Uuid,
        recordInfos: EcgAnalysisRecordInfos,
        cardiologist: Cardiologist?,
        reportComments: String?,
        reportConclusion: String?,
        reportParameters: List<EcgReportParameter>?,
    ): Flow<EcgReportPagePdfState> {
        // Model assembly runs on the computation dispatcher, which keeps the work off the caller's
        // thread. Only the flow returned by the caching builder does the rendering.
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
        return when (result) {
            is EcgReportPdfModelResult.Success -> cachingBuilder.buildCoverPage(
                reportId = reportId,
                cover = result.dataModel,
                viewPage = result.viewPage,
            )

            is EcgReportPdfModelResult.Failure -> flowOf(
                EcgReportPagePdfState(
                    viewData = result.viewPage,
                    content = "",
                    status = EcgReportPdfStatus.Error.CreateModelFailed,
                )
            )
        }
    }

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
        // This is the single-lead variant. It receives the per-waveform downsampled indexes, while
        // the parallel variant uses the absolute range from AnalysisWaveformsInfos.
        val result = withContext(AppDispatchers.computation) {
            modelAssembler.assembleMiniholter(
                leadName = leadName,
                leadData = leadData,
                speed = speed,
                gain = gain,
                filters = filters,
                waveformSeparatorIndexes = waveformSeparatorIndexes,
                samplingFrequency = samplingFrequency,
                downSampledIndexes = downSampledAbsoluteIndexes,
                recordInfos = recordInfos,
                chartLines = chartLines,
                orientation = orientation,
                pageId = pageId,
            )
        }

        return when (result) {
            is EcgReportPdfModelResult.Success -> cachingBuilder.buildWaveformChartPage(
                reportId = reportId,
                dataModel = result.dataModel,
                viewPage = result.viewPage,
            )

            is EcgReportPdfModelResult.Failure -> flowOf(
                EcgReportPagePdfState(
                    viewData = result.viewPage,
                    content = "",
                    status = EcgReportPdfStatus.Error.CreateModelFailed,
                )
            )
        }
    }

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
        // Speed and gain here come from the page definition's grid settings, not from the waveform
        // snapshot.
        val result = withContext(AppDispatchers.computation) {
            modelAssembler.assembleParallel(
                leadsData = leadsData,
                speed = speed,
                gain = gain,
                filters = filters,
                waveformSeparatorIndexes = waveformSeparatorIndexes,
                samplingFrequency = samplingFrequency,
                downSampledIndexes = downSampledAbsoluteIndexes,
                recordInfos = recordInfos,
                orientation = orientation,
                pageId = pageId,
            )
        }

        return when (result) {
            is EcgReportPdfModelResult.Success -> cachingBuilder.buildWaveformChartPage(
                reportId = reportId,
                dataModel = result.dataModel,
                viewPage = result.viewPage,
            )

            is EcgReportPdfModelResult.Failure -> flowOf(
                EcgReportPagePdfState(
                    viewData = result.viewPage,
                    content = "",
                    status = EcgReportPdfStatus.Error.CreateModelFailed,
                )
            )
        }
    }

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
        // The HRV model receives the whole AnalysisWaveformsInfos as well as the values already
        // taken from it.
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
        return when (result) {
            is EcgReportPdfModelResult.Success -> cachingBuilder.buildHrvPage(
                reportId = reportId,
                dataModel = result.dataModel,
                viewPage = result.viewPage,
            )

            is EcgReportPdfModelResult.Failure -> flowOf(
                EcgReportPagePdfState(
                    viewData = result.viewPage,
                    content = "",
                    status = EcgReportPdfStatus.Error.CreateModelFailed,
                )
            )
        }
    }

    override suspend fun mergePagesToSinglePdf(
        pdfPages: List<ByteArray>,
        outputFile: Path,
    ): Flow<EcgReportPdfState> = flow {
        emit(EcgReportPdfState.Generating)

        // Merging writes outputFile on the io dispatcher. Any exception thrown is captured in the
        // result instead of failing the flow.
        val result = withContext(AppDispatchers.io) {
            runCatching { pdfMerger.merge(pdfPages, outputFile) }
        }

        // Exactly one of Generated or FailedToMergePages is emitted after Generating, because a
        // Result is either a success or a failure.
        if (result.isSuccess) {
            emit(EcgReportPdfState.Generated)
            logger.d { "Pdf pages merged successfully" }
        }

        // The failure is logged with its cause before the error state is emitted, so the exception
        // detail is kept only in the log.
        result.exceptionOrNull()?.let {
            logger.e(it) { "Failed to merge pdf pages" }
            emit(EcgReportPdfState.Error.FailedToMergePages)
        }
    }
}
