package vet.inpulse.app.analysis.ecg.services.impl

import kotlin.io.use
import kotlin.math.round
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okio.HashingSink
import okio.blackholeSink
import okio.buffer
import vet.inpulse.app.analysis.ecg.utils.ListIndexAndRelativeIndex
import vet.inpulse.app.analysis.ecg.utils.convertOriginalAbsoluteIndexToDownSampledIndex
import vet.inpulse.app.analysis.ecg.utils.downSampled
import vet.inpulse.app.analysis.ecg.utils.downSampledToAbsolute
import vet.inpulse.app.analysis.ecg.utils.toAbsolutIndex
import vet.inpulse.app.shared.analysis.downloader.ecgAnalysis.EcgAnalysisRecordInfos
import vet.inpulse.app.shared.analysis.ecg.data.AnalysisWaveform
import vet.inpulse.app.shared.analysis.ecg.data.AnalysisWaveformsInfos
import vet.inpulse.app.shared.analysis.ecg.data.viewstate.EcgReportState
import vet.inpulse.app.shared.analysis.ecg.data.viewstate.EcgReportViewPage
import vet.inpulse.app.shared.analysis.ecg.service.EcgReportPdfService
import vet.inpulse.core.models.model.EcgLead
import vet.inpulse.core.models.model.EcgReportChartPage
import vet.inpulse.core.models.model.FilterPipeline
import vet.inpulse.core.models.utils.parseOrNull
import vet.inpulse.core.pdfBuilder.shared.utils.getEcgReportPdfWaveformChartLaneSamplesSize
import vet.inpulse.shared.models.EcgGain
import vet.inpulse.shared.models.EcgSpeed
import vet.inpulse.shared.models.PageOrientation

@OptIn(ExperimentalUuidApi::class)
internal class EcgReportPdfServiceImpl(
    private val json: Json,
) : EcgReportPdfService {

    /**
     * Builds one mini-Holter page and sends the resulting page images to this producer.
     */
    private suspend fun ProducerScope<List<EcgReportState.PageAsImage>>.createMiniHolterPageFromModel(
        reportId: Uuid,
        ecgReportChartPage: EcgReportChartPage.Waveform.MiniHolter.V1,
        waveformsInfos: AnalysisWaveformsInfos,
        waveforms: List<AnalysisWaveform>,
        pageNumber: Int,
        recordInfos: EcgAnalysisRecordInfos,
        filters: FilterPipeline
    ) {
        val pageOrientation = if (ecgReportChartPage.landscape) {
            PageOrientation.LANDSCAPE
        } else {
            PageOrientation.PORTRAIT
        }

        val speed = EcgSpeed.parse(ecgReportChartPage.speed)
        val gain = EcgGain.parse(ecgReportChartPage.gain)
        val leadData = ecgReportChartPage.leadData
        // Converts waveform index plus offset within it into an index across all waveforms.
        val initialAbsoluteIndex = toAbsolutIndex(
            ListIndexAndRelativeIndex(
                listIndex = ecgReportChartPage.waveformIndex,
                relativeIndex = ecgReportChartPage.initialRelativeIndex,
            ),
            waveformsInfos.absoluteStartIndexes
        )
        // The page data is down-sampled, so the start must be in down-sampled coordinates too.
        val initialDownSampledAbsoluteIndex = convertOriginalAbsoluteIndexToDownSampledIndex(
            initialAbsoluteIndex,
            waveformsInfos
        )
        val laneSamplesSize = getEcgReportPdfWaveformChartLaneSamplesSize(
            speed = ecgReportChartPage.speed,
            samplingFrequency = waveformsInfos.chartSamplingFrequency,
            pageOrientation = pageOrientation
        )
        // Stored lead data takes precedence. Otherwise the lead is sliced from the down-sampled
        // absolute waveforms, and an unparseable lead name or a missing lead falls through to the
        // error page.
        val data = leadData.data ?: waveforms
            .downSampled(waveformsInfos)
            .downSampledToAbsolute(waveformsInfos)
            .data
            .get(
                EcgLead.parseOrNull(leadData.leadName)
            )?.let { dataArray ->
                val totalSamples = (laneSamplesSize * 6).coerceAtMost(dataArray.size)
                // Six lanes per page, capped at the array size. For example, 500 samples per lane
                // gives 3000 samples.
                val adjustedStart = initialDownSampledAbsoluteIndex
                // Clamp the end so subList never runs past the array. A page near the end of the
                // record is therefore shorter.
                val lastIndex = (adjustedStart + totalSamples).coerceAtMost(dataArray.size)
                dataArray.asList().subList(adjustedStart, lastIndex)
            } ?: run {
            // No lead data: emit an error page whose id is the MD5 of the encoded page model
            val page = EcgReportViewPage.Waveform.MiniHolter(
                chartId = ecgReportChartPage.id,
                leadName = leadData.leadName,
                indexes = 0..1,
                gain = gain,
                speed = speed,
                pageOrientation = pageOrientation,
                "",
                0,
            )
            generatePageStateFromPdfState(
                scope = this,
                pageState = EcgReportState.PageAsPdf(
                    page = page,
                    status = EcgReportState.Status.Error.NoLeadData,
                    id = json
                        .encodeToString(page)
                        .let { encoded ->
                            HashingSink.md5(blackholeSink()).use { hashingBlackhole ->
                                hashingBlackhole.buffer().use { blackhole ->
                                    blackhole.writeUtf8(encoded)
                                }
                                // Read the hash only after the buffered sink is closed, because
                                // closing flushes the buffered UTF-8 bytes into the hashing sink;
                                // otherwise the digest would miss them.
                                hashingBlackhole.hash.hex()
                            }
                        }
                ),
                id = { ecgReportChartPage.id },
                pageNumber = { pageNumber + it }
            )
            // Stop here so no chart page is built after the error page.
            return
        }
        // The range ends one past the last sample (start + size), not at the last index.
        val indexes = initialDownSampledAbsoluteIndex..(initialDownSampledAbsoluteIndex + data.size)
        // Waveform boundaries inside this page, shifted to be relative to the page's first sample.
        val waveformsSeparatorsIndexes = waveformsInfos.downSampledStartIndexes
            .filter { it in indexes }
            .map { it - initialDownSampledAbsoluteIndex }
        // Lanes are rounded, not truncated. For example, 2900 samples / 500 = 5.8 gives 6 lines.
        val chartLines = round(data.size.toFloat().div(laneSamplesSize)).toInt()
        addMiniHolterPageAndBuildPdf(
            reportId = reportId,
            indexes = indexes,
            leadName = leadData.leadName,
            speed = speed,
            gain = gain,
            data = data.toFloatArray(),
            samplingFrequency = waveformsInfos.chartSamplingFrequency,
            recordInfos = recordInfos,
            waveformsSeparatorsIndexes = waveformsSeparatorsIndexes,
            filters = filters,
            chartLines = chartLines,
            pageOrientation = pageOrientation,
            position = pageNumber,
            id = ecgReportChartPage.id,
        ).collect { send(it) }
    }
}
