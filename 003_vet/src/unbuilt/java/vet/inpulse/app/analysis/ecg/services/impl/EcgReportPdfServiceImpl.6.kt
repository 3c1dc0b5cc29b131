/*
 * Turns ECG lead data and HRV data into report pages, each returned as a cold flow of page view
 * states, and decides the overall report state once the pages are done. Each add-page method emits
 * an initial page state. It then builds a chart and passes the chart, the page state and the
 * orientation to a shared build step through a builder lambda. Merging pages is forwarded to a
 * separate merge flow. The final state check reads only the page statuses, plus the report id and
 * folder given to the constructor.
 */
package vet.inpulse.app.analysis.ecg.services.impl

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.failed_to_build_ecg_pdf_no_data
import zalnenex.app.generated.resources.failed_to_generate_pdf
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import okio.Path
import org.jetbrains.compose.resources.getString
import vet.inpulse.app.shared.analysis.downloader.ecgAnalysis.BuildEcgReportPdfResult
import vet.inpulse.app.shared.analysis.downloader.ecgAnalysis.EcgAnalysisRecordInfos
import vet.inpulse.app.shared.analysis.downloader.ecgAnalysis.EcgReportPdfState
import vet.inpulse.app.shared.analysis.ecg.data.AnalysisWaveformsInfos
import vet.inpulse.app.shared.analysis.ecg.data.viewstate.EcgReportPageViewState
import vet.inpulse.app.shared.analysis.ecg.service.EcgReportPdfService
import vet.inpulse.app.shared.utils.toColorArgb
import vet.inpulse.app.theme.ecgAnalysisColorsLight
import vet.inpulse.app.util.generateReportPdfFilePath
import vet.inpulse.core.models.model.FilterPipeline
import vet.inpulse.core.models.model.HrvPoint
import vet.inpulse.core.pdfBuilder.shared.utils.toParallelWaveformChart
import vet.inpulse.shared.models.EcgGain
import vet.inpulse.shared.models.EcgSpeed
import vet.inpulse.shared.models.PageOrientation
import kotlin.ranges.IntRange
import kotlin.uuid.Uuid

/**
 * reportId and reportsFolder are used only to derive the output path when every page is generated.
 */
class EcgReportPdfServiceImpl(
    private val reportId: Uuid,
    private val reportsFolder: Path,
) : EcgReportPdfService {
    /**
     * Nothing runs until the flow is collected, and each new collection emits the Generating state
     * again and rebuilds the chart.
     */
    override fun addParallelPageAndBuildPdf(
        selectionAbsolutIndexes: IntRange,
        speed: EcgSpeed,
        gain: EcgGain,
        samplingFrequency: Float,
        leadsData: List<Pair<String, FloatArray>>,
        recordInfos: EcgAnalysisRecordInfos,
        waveformSeparatorIndexes: List<Int>,
        filters: FilterPipeline?,
        orientation: PageOrientation,
        page: Int
    ): Flow<EcgReportPageViewState> {
        // Computed once at call time, not inside the flow, and shared by the page state and the
        // chart so lead names stay in the same order as leadsData.
        val leadsNames = leadsData.map { it.first }

        return flow {
            // Create PageViewState
            val pageViewState = EcgReportPageViewState.Waveform.Parallel(
                name = leadsNames,
                pageIndex = page,
                status = EcgReportPageViewState.Status.Generating,
                index = selectionAbsolutIndexes,
                gain = gain,
                speed = speed,
                orientation = orientation,
                rangeText = selectionAbsolutIndexes.toIntervalString(samplingFrequency)
            )
            // Emitted before any chart work, so a collector can show the page as generating while
            // the chart and image are still being built.
            emit(pageViewState)

            // Create Chart
            val leads = leadsData.map { it.second.toList() }

            // The samples are copied into Lists on the line above. The chart receives the numeric
            // speedValue and gainValue, while the page state keeps the enums. Colors always come
            // from the light ECG palette, each converted to an ARGB value.
            val chart = leads.toParallelWaveformChart(
                title = getWaveformTitle(recordInfos),
                footnote = getWaveformFootnote(speed, gain, filters),
                leadNames = leadsNames,
                speed = speed.speedValue,
                gain = gain.gainValue,
                samplingFrequency = samplingFrequency,
                waveformSeparatorsIndexes = waveformSeparatorIndexes,
                orientation = orientation,
                majorGridColor = ecgAnalysisColorsLight.majorGrid.toColorArgb(),
                minorGridColor = ecgAnalysisColorsLight.minorGrid.toColorArgb(),
                waveformColor = ecgAnalysisColorsLight.ecgSignal.toColorArgb(),
                separatorsColor = ecgAnalysisColorsLight.waveformSeparator.toColorArgb(),
            )

            // Both page types share this step and differ only in the builder lambda; here its
            // argument is passed through with the chart to parallelChartBuilder.
            buildPdfChartPageAndImageAndUpdateViewState(
                pageViewState = pageViewState,
                pageOrientation = orientation,
            ) { parallelChartBuilder(chart, it) }
        }
    }

    override fun addHrvPageAndBuildPdf(
        absoluteIndexes: IntRange,
        hrvData: List<List<HrvPoint>>,
        histogramStep: Int,
        minimumHeartRate: Int,
        meanHeartRate: Int,
        maximumHeartRate: Int,
        recordInfos: EcgAnalysisRecordInfos,
        waveformsInfos: AnalysisWaveformsInfos,
        orientation: PageOrientation,
        page: Int
    ): Flow<EcgReportPageViewState> = flow {
        // This state is emitted first even when chart creation later fails, so the page is always
        // announced before any error for it.
        val pageViewState = getAndCheckViewStateForHrvPage(
            absoluteIndexes, waveformsInfos, orientation, minimumHeartRate, maximumHeartRate, page
        )
        emit(pageViewState)

        // createHrvChart yields a Result; success continues to the shared build step with
        // hrvChartBuilder, failure emits an error instead.
        createHrvChart(
            hrvData = hrvData,
            recordInfos = recordInfos,
            absoluteIndex = absoluteIndexes,
            samplingFrequency = waveformsInfos.samplingFrequency,
            histogramStep = histogramStep,
            minimumHeartRate = minimumHeartRate,
            maximumHeartRate = maximumHeartRate,
            meanHeartRate = meanHeartRate,
        ).onSuccess { chart ->
            buildPdfChartPageAndImageAndUpdateViewState(
                pageViewState = pageViewState,
                pageOrientation = orientation,
            ) { hrvChartBuilder(chart, it) }
        }.onFailure {
            // Reuses the name and pageIndex of the announced state, so a collector can match the
            // error to the page it replaces.
            emit(
                EcgReportPageViewState.Error.FailedToBuildChart(
                    name = pageViewState.name,
                    pageIndex = pageViewState.pageIndex,
                )
            )
        }
    }

    override suspend fun mergePagesIntoPdf(
        generatedPages: List<EcgReportPageViewState.Status.Generated>,
    ): Flow<EcgReportPdfState> = flow {
        // emitAll forwards every state of the merge flow in order; the merge only starts when this
        // flow is collected.
        emitAll(mergePagesIntoPdfFlow(generatedPages))
    }

    /**
     * Suspends because getString loads the localized message. An empty page list matches neither
     * error branch and yields Generated.
     */
    override suspend fun getEcgReportPdfStateFromEcgReportPages(
        pages: List<EcgReportPageViewState>,
    ): EcgReportPdfState =
        when {
            // Checked first, so lead data errors take priority: pages [Generated, NoLeadData] give
            // NoEcgLeadData, even though that page would also fail the next check.
            pages.any { it.status is EcgReportPageViewState.Status.Error.NoLeadData } -> {
                EcgReportPdfState.Error(
                    result = BuildEcgReportPdfResult.Error.NoEcgLeadData,
                    message = getString(Res.string.failed_to_build_ecg_pdf_no_data)
                )
            }

            // Any status other than Generated fails here, including pages still Generating:
            // [Generated, Generating] gives FailedToGeneratePages.
            pages.any { it.status !is EcgReportPageViewState.Status.Generated } -> {
                EcgReportPdfState.Error(
                    result = BuildEcgReportPdfResult.Error.FailedToGeneratePages,
                    message = getString(Res.string.failed_to_generate_pdf)
                )
            }

            else -> {
                // The path is derived from reportId and reportsFolder; this branch does not check
                // whether the file exists.
                EcgReportPdfState.Generated(
                    result = BuildEcgReportPdfResult.Success,
                    path = generateReportPdfFilePath(reportId, reportsFolder)
                )
            }
        }
}
