package vet.inpulse.app.analysis.ecg.services.impl

import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.serialization.json.Json
import okio.HashingSink
import okio.blackholeSink
import okio.buffer
import vet.inpulse.app.analysis.ecg.utils.calculateHrv
import vet.inpulse.app.analysis.ecg.utils.convertRelativeIndexToAbsoluteIndex
import vet.inpulse.app.shared.analysis.downloader.ecgAnalysis.EcgAnalysisRecordInfos
import vet.inpulse.app.shared.analysis.ecg.data.AnalysisWaveformsInfos
import vet.inpulse.app.shared.analysis.ecg.data.viewstate.EcgReportState
import vet.inpulse.app.shared.analysis.ecg.data.viewstate.EcgReportViewPage
import vet.inpulse.app.shared.analysis.ecg.service.EcgReportPdfService
import vet.inpulse.core.acquisition.toBpm
import vet.inpulse.core.models.model.EcgReportChartPage
import vet.inpulse.core.models.model.EcgRhythmAnalysis
import vet.inpulse.core.models.model.FilterPipeline
import vet.inpulse.core.models.utils.getHistogramStepFromBpmList
import vet.inpulse.core.models.utils.toRRList
import vet.inpulse.core.pdfBuilder.shared.models.EcgCoverPage
import vet.inpulse.shared.log.LoggerInterface
import vet.inpulse.shared.models.PageOrientation
import kotlin.uuid.Uuid

class EcgReportPdfServiceImpl(
    private val logger: LoggerInterface,
    private val json: Json,
) : EcgReportPdfService {

    override fun updateCoverPagePdf(
        reportId: Uuid,
        data: EcgCoverPage,
    ): Flow<List<EcgReportState.PageAsImage>> = flow {
        logger.d { "Generating cover page" }
        val ecgReportViewPage = EcgReportViewPage.CoverPage(reportId)
        val initialPageStatus = EcgReportState.Status.Generating
        // MD5 of the serialized cover page data
        val key = json.encodeToString(EcgCoverPage.serializer(), data).let { json ->
            HashingSink.md5(blackholeSink()).use { hashingSink ->
                hashingSink.buffer().use { bufferedSink ->
                    bufferedSink.writeUtf8(json)
                }
                // The hash is read only after the buffered sink is closed, because closing flushes
                // the buffered bytes into the hashing sink. Reading it earlier could hash partial
                // data. Equal cover data always gives the same hex key.
                hashingSink.hash.hex()
            }
        }

        val updatePdf = EcgReportState.PageAsPdf(
            page = ecgReportViewPage,
            initialPageStatus = initialPageStatus,
            key = key,
        )

        buildPdfPages(
            reportId = reportId,
            updatePdf = updatePdf,
            pageIds = { pageIndex ->
                when (pageIndex) {
                    // Only the first page reuses the report id. Later pages get a fresh random id
                    // on every call, so their ids change between regenerations.
                    0 -> reportId
                    else -> Uuid.random()
                }
            },
            getPageNumber = { pageIndex ->
                pageIndex + 1
            },
            addPageNumber = true,
            getPdf = { _ ->
                EcgCoverPagePdf(
                    data = data,
                    analysisIdString = reportId.toString(),
                )
            },
        )
    }

    private suspend fun ProducerScope<List<EcgReportState.PageAsImage>>.createHrvPageFromModel(
        reportId: Uuid,
        rhythmRootAnalysis: EcgRhythmAnalysis,
        waveformsInfos: AnalysisWaveformsInfos,
        page: EcgReportChartPage.Hrv.V1,
        recordInfos: EcgAnalysisRecordInfos,
        filters: FilterPipeline,
        pageNumber: Int,
    ) {
        // Only the V1 variant produces a page; any other analysis version sends nothing.
        when (rhythmRootAnalysis) {
            is EcgRhythmAnalysis.V1 -> {
                val samplingFrequencies = waveformsInfos.samplingFrequencies
                val selection = page.selectionRange
                // Only the first element of the analysis list is used. If the list is empty or
                // that element is not Element.V1, no page is sent.
                val rhythmAnalysis = rhythmRootAnalysis.list.firstOrNull() as? EcgRhythmAnalysis.Element.V1

                if (rhythmAnalysis != null) {
                    // The rIndexes lists are matched by position to samplingFrequencies and
                    // absoluteStartIndexes. A longer rIndexes list throws
                    // IndexOutOfBoundsException.
                    val hrvData = rhythmAnalysis.rIndexes.mapIndexed { index, rIndexes ->
                        val frequency = samplingFrequencies[index]
                        val waveformAbsoluteFirstIndex = waveformsInfos.absoluteStartIndexes[index].toInt()
                        rIndexes.calculateHrv(frequency.toFloat())
                            .filter { data ->
                                val rIndexAbs = waveformAbsoluteFirstIndex.convertRelativeIndexToAbsoluteIndex(data.rIndex)
                                // Beats whose absolute R index falls outside the page's selection
                                // are dropped, per channel.
                                rIndexAbs in selection
                            }
                    }
                    // A stored histogram step wins. Otherwise it is derived from the RR intervals
                    // of all channels, converted to BPM, with at most 40 bins.
                    val xAxisIntervalPoints = page.histogramStep
                        ?: hrvData.toRRList().flatten().map { rrInMsTimesS ->
                            rrInMsTimesS.toBpm()
                        }.getHistogramStepFromBpmList(maxBins = 40)

                    // toInt truncates the frequencies, so 72.9 becomes 72.
                    addHrvPageAndBuildPdf(
                        reportId = reportId,
                        selection = selection,
                        hrvData = hrvData,
                        xAxisHistogramStep = xAxisIntervalPoints,
                        bpmLowIndex = rhythmAnalysis.minFrequency.toInt(),
                        bpmMeanValue = rhythmAnalysis.meanFrequency.toInt(),
                        bpmPeakIndex = rhythmAnalysis.maxFrequency.toInt(),
                        recordInfos = recordInfos,
                        waveformsInfos = waveformsInfos,
                        pageOrientation = PageOrientation.LANDSCAPE,
                        pageNumber = pageNumber,
                        currentPageId = page.id,
                    ).collect { pages ->
                        send(pages)
                    }
                }
            }
        }
    }
}
