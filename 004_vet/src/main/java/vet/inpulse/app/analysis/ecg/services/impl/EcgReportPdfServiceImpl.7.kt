package vet.inpulse.app.analysis.ecg.services.impl

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.json.Json
import kotlin.uuid.Uuid
import okio.HashingSink
import okio.blackholeSink
import okio.buffer
import vet.inpulse.app.shared.analysis.downloader.ecgAnalysis.EcgAnalysisRecordInfos
import vet.inpulse.app.shared.analysis.ecg.data.viewstate.EcgReportState
import vet.inpulse.app.shared.analysis.ecg.data.viewstate.EcgReportViewPage
import vet.inpulse.app.shared.analysis.ecg.service.EcgReportPdfService
import vet.inpulse.app.shared.utils.toColorArgb
import vet.inpulse.app.theme.ecgAnalysisColorsLight
import vet.inpulse.core.models.model.FilterPipeline
import vet.inpulse.core.pdfBuilder.shared.models.WaveformChartPage
import vet.inpulse.core.pdfBuilder.shared.utils.toParallelWaveformChart
import vet.inpulse.shared.log.LoggerInterface
import vet.inpulse.shared.models.EcgGain
import vet.inpulse.shared.models.EcgSpeed
import vet.inpulse.shared.models.PageOrientation
import kotlin.ranges.IntRange

@OptIn(ExperimentalStdlibApi::class, ExperimentalSerializationApi::class)
class EcgReportPdfServiceImpl(
    logger: LoggerInterface,
    private val json: Json,
    private val shortTextResources: EcgShortTextResources,
    private val textResources: EcgTextResources
) : EcgReportPdfService {

    private val logger = logger.withTag("EcgReportPdfService")

    // Builds the parallel waveform page: gathers the lead names and signals, creates the title and
    // footnote, hashes the encoded chart, and hands the page to the PDF building routine.
    override fun addParallelPageAndBuildPdf(
        reportId: Uuid,
        selectionAbsolutIndexes: IntRange,
        speed: EcgSpeed,
        gain: EcgGain,
        samplingFrequency: Float,
        leadsData: List<Pair<String, FloatArray>>,
        recordInfos: EcgAnalysisRecordInfos,
        waveformSeparatorIndexes: List<Int>,
        filters: FilterPipeline?,
        orientation: PageOrientation,
        pageNumber: Int,
        pageId: Uuid
    ): Flow<List<EcgReportState.PageAsImage>> = flow {

        // Nothing here runs until the returned flow is collected, and each collection rebuilds the
        // chart and its hash.
        logger.d { "Generating parallel waveform chart page" }

        // Names and signals both follow the order of leadsData, so index i in each list refers to
        // the same lead.
        val leadsNames = leadsData.map { it.first }
        val signalData = leadsData.map { it.second.toList() }
        val title = getWaveformTitle(recordInfos)
        val footnote = getWaveformFootnote(speed, gain, filters)
        // Grid, trace and separator colours always come from the light ECG palette.
        val parallelWaveformChart = signalData.toParallelWaveformChart(
            title = title,
            footnote = footnote,
            leadsNames = leadsNames,
            speed = speed.speedValue,
            gain = gain.gainValue,
            samplingFrequency = samplingFrequency,

            separatorIndexes = waveformSeparatorIndexes,
            orientation = orientation,

            majorLineColor = ecgAnalysisColorsLight.majorGrid.toColorArgb(),
            minorLineColor = ecgAnalysisColorsLight.minorGrid.toColorArgb(),

            traceColor = ecgAnalysisColorsLight.ecgSignal.toColorArgb(),
            parallelWaveformSeparatorColor = ecgAnalysisColorsLight.waveformSeparator.toColorArgb()
        )

        val waveformImage = EcgReportViewPage.Waveform.Parallel(
            id = pageId,
            leads = leadsNames,
            selectionAbsolutIndexes = selectionAbsolutIndexes,
            gain = gain,
            speed = speed,
            orientation = orientation,
            samplingRangeLabel = (selectionAbsolutIndexes.toIntervalString(samplingFrequency))
        )

        // The page is handed on marked as still generating.
        val status = EcgReportState.Status.Generating
        // The hash covers the JSON text, so a change to the chart's fields or to the Json settings
        // gives a different hash for the same waveform.
        val serializedWaveformChartPage = json.encodeToString(
            WaveformChartPage.serializer(),
            parallelWaveformChart
        )

        // MD5 of the serialized chart identifies the page content
        val hash = HashingSink.Companion.md5(blackholeSink()).use { hashingSink ->
            hashingSink.buffer().use { bufferedSink -> bufferedSink.writeUtf8(serializedWaveformChartPage) }
            // The inner use closes the buffered sink, which flushes every byte into the hashing
            // sink, so the digest is read only after the whole JSON string has gone through it.
            // Reading the hash inside the inner block, before a flush, could miss bytes still held
            // in the buffer.
            hashingSink.hash.hex()
        }

        val pageAsPdf = EcgReportState.PageAsPdf(
            page = waveformImage,
            status = status,
            hash = hash
        )

        buildPdfPages(
            reportId = reportId,
            pageAsPdf = pageAsPdf,
            pageId = { pageId },
            pageNumber = { pageNumber },
            builder = parallelPageBuilder(parallelWaveformChart, reportId)
        )
    }

}
