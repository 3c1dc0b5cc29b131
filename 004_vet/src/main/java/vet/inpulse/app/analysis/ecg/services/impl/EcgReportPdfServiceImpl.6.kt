package vet.inpulse.app.analysis.ecg.services.impl

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.serialization.json.Json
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
import vet.inpulse.core.pdfBuilder.shared.utils.toMiniholterWaveformChart
import vet.inpulse.shared.log.LoggerInterface
import vet.inpulse.shared.models.EcgGain
import vet.inpulse.shared.models.EcgSpeed
import vet.inpulse.shared.models.PageOrientation
import kotlin.ranges.IntRange
import kotlin.uuid.Uuid

class EcgReportPdfServiceImpl(
    internal val logger: LoggerInterface,
    private val json: Json,
) : EcgReportPdfService {

    /**
     * Cold flow: nothing is rendered or hashed until it is collected, and each collection repeats
     * the whole chart build.
     */
    override fun addMiniHolterPageAndBuildPdf(
        reportId: Uuid,
        downSampledAbsoluteIndexes: IntRange,
        leadName: String,
        speed: EcgSpeed,
        gain: EcgGain,
        leadData: FloatArray,
        samplingFrequency: Float,
        recordInfos: EcgAnalysisRecordInfos,
        waveformSeparatorIndexes: List<Int>,
        filters: FilterPipeline?,
        chartLines: Int,
        orientation: PageOrientation,
        pageNumber: Int,
        pageId: Uuid
    ): Flow<List<EcgReportState.PageAsImage>> = flow {
        logger.d { "Generating miniholter waveform chart page" }

        // The chart extension takes a List, so the samples are copied into boxed floats; later
        // writes to leadData do not reach this page.
        val thisWaveformPoints = leadData.toList()

        val chartTitle = getWaveformTitle(recordInfos)
        val chartFootnote = getWaveformFootnote(speed, gain, filters)

        val timeScale = speed.speedValue
        val voltageScale = gain.gainValue

        // Colors
        val gridColorMajor = ecgAnalysisColorsLight.majorGrid.toColorArgb()
        val gridColorMinor = ecgAnalysisColorsLight.minorGrid.toColorArgb()
        val waveformColor = ecgAnalysisColorsLight.ecgSignal.toColorArgb()
        val waveformSeparatorColor = ecgAnalysisColorsLight.waveformSeparator.toColorArgb()

        val miniHolterPage = thisWaveformPoints.toMiniholterWaveformChart(
            chartTitle = chartTitle,
            chartFootnote = chartFootnote,
            leadName = leadName,
            timeScale = timeScale,
            voltageScale = voltageScale,
            samplingRate = samplingFrequency,
            waveformSeparatorIndexes = waveformSeparatorIndexes,
            chartLines = chartLines,
            pageOrientation = orientation,
            gridColorMajorArgb = gridColorMajor,
            gridColorMinorArgb = gridColorMinor,
            waveformColorArgb = waveformColor,
            waveformSeparatorColorArgb = waveformSeparatorColor
        )

        val records = downSampledAbsoluteIndexes.toIntervalString(samplingFrequency)

        val bodyPdf = EcgReportViewPage.Waveform.MiniHolter(
            pageId = pageId,
            leadName = leadName,
            absoluteIndexes = downSampledAbsoluteIndexes,
            gain = gain,
            speed = speed,
            pageOrientation = orientation,
            records = records,
            chartLines = chartLines,
        )

        // Hash of the encoded chart identifies the page content
        val contentString = json.encodeToString(
            serializer = WaveformChartPage.serializer(),
            value = miniHolterPage
        )

        // Create MD5 hash
        val hashString = HashingSink.md5(blackholeSink()).use { hashingSink ->
            hashingSink.buffer().use {
                // The digest covers the UTF-8 bytes of the JSON, so changing the Json
                // configuration or the chart fields changes every page hash.
                it.writeUtf8(contentString)
            }
            // Read the hash only after the buffered sink is closed; closing flushes the buffered
            // bytes into the digest, and reading earlier could miss some of them.
            hashingSink.hash.hex()
        }

        // Status starts at Generating, and the hash comes from the chart data rather than the
        // rendered PDF.
        val pageAsPdf = EcgReportState.PageAsPdf(
            body = bodyPdf,
            status = EcgReportState.Status.Generating,
            hash = hashString
        )

        // The page id and number are fixed for this call and are passed as lambdas that always
        // return the same values.
        buildPdfPages(
            reportId = reportId,
            pdfPage = pageAsPdf,
            pageId = { pageId },
            pageNumber = { pageNumber },
            pageBuilder = {
                miniHolterPageBuilder(
                    pdfPage = miniHolterPage,
                    reportId = reportId
                )
            }
        )

    }

}
