package vet.inpulse.app.analysis.ecg.services.impl

import kotlinx.coroutines.channels.ProducerScope
import kotlinx.serialization.json.Json
import kotlin.uuid.Uuid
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

class EcgReportPdfServiceImpl(
    private val json: Json,
) : EcgReportPdfService {

    // Sends the page states of a parallel chart page; a page without any lead data
    // is sent as a NoLeadData error page instead of being built into a PDF.
    private suspend fun ProducerScope<List<EcgReportState.PageAsImage>>.createParallelPageFromModel(
        reportId: Uuid,
        ecgReportChartPage: EcgReportChartPage.Waveform.Parallel.V1,
        waveformsInfos: AnalysisWaveformsInfos,
        waveforms: List<AnalysisWaveform>,
        pageNumber: Int,
        recordInfos: EcgAnalysisRecordInfos,
        filters: FilterPipeline
    ) {
        val pageOrientation = if (ecgReportChartPage.landscape) PageOrientation.LANDSCAPE else PageOrientation.PORTRAIT

        // The page stores its start as a waveform index plus an offset; the start indexes turn
        // that into a record-wide index.
        val initialAbsoluteIndex = ListIndexAndRelativeIndex(
            listIndex = ecgReportChartPage.waveformIndex,
            relativeIndex = ecgReportChartPage.initialRelativeIndex
        ).toAbsolutIndex(waveformsInfos.absoluteStartIndexes)
        // The start index is moved into downsampled space so it matches the indexes of
        // absoluteWaveform.
        val initialDowSampledAbsoluteIndex = convertOriginalAbsoluteIndexToDownSampledIndex(initialAbsoluteIndex, waveformsInfos)


        val rawLeadsDataList = ecgReportChartPage.leadData.map { currentLead ->
            currentLead.copy(
                data = currentLead.data ?: run {
                    // This only runs for leads without stored data.
                    val absoluteWaveform = downSampled(waveforms, waveformsInfos).downSampledToAbsolute(waveformsInfos)
                    val lead = EcgLead.parseOrNull(currentLead.leadName)
                    // An unparsable lead name or a lead absent from the waveform leaves data null,
                    // and that lead is dropped below.
                    val waveformLeadData = absoluteWaveform.data[lead] ?: return@run null
                    // The lane capacity depends on speed, sampling frequency and orientation, and
                    // is capped at the lead length.
                    val maxSamplesCount = getEcgReportPdfWaveformChartLaneSamplesSize(
                        speed = ecgReportChartPage.speed,
                        chartSamplingFrequency = waveformsInfos.chartSamplingFrequency,
                        pageOrientation = pageOrientation
                    ).coerceAtMost(waveformLeadData.size)
                    // fromIndex must not exceed the lead size. toIndex is clamped, so a page near
                    // the end of the record gets a shorter slice.
                    waveformLeadData.asList().subList(
                        fromIndex = initialDowSampledAbsoluteIndex,
                        toIndex = (initialDowSampledAbsoluteIndex + maxSamplesCount).coerceAtMost(waveformLeadData.size),
                    )
                }
            )
        }

        val reportPageLeadDataList = rawLeadsDataList.filter { it.data != null }

        val leads = reportPageLeadDataList.map { reportPageLeadData -> reportPageLeadData.leadName }
        val speed = EcgSpeed.parse(ecgReportChartPage.speed)
        val gain = EcgGain.parse(ecgReportChartPage.gain)

        if (reportPageLeadDataList.isEmpty()) {
            // With no lead data, the range and waveform name are placeholders.
            val page = EcgReportViewPage.Waveform.Parallel(
                id = ecgReportChartPage.id,
                leads = leads,
                waveformRange = 0..1,
                gain = gain,
                speed = speed,
                pageOrientation = pageOrientation,
                waveformName = ""
            )
            val pdfState = EcgReportState.PageAsPdf(
                reportPage = page,
                status = EcgReportState.Status.Error.NoLeadData,
                hash = generateHash(page)
            )

            generatePageStateFromPdfState(
                producerScope = this,
                pdfState = pdfState,
                generatePageUuid = { ecgReportChartPage.id },
                generatePageNumber = { it + pageNumber },
            )
        } else {


            // The range runs from the first kept lead's length and is inclusive at both ends. For
            // example, start 500 with 1000 samples gives 500..1500.
            val optIndexRange =
                reportPageLeadDataList.first().data!!.let { initialDowSampledAbsoluteIndex..(initialDowSampledAbsoluteIndex + it.size) }
            // Only waveform start boundaries inside the page range are kept, shifted to
            // page-relative positions. For example, a boundary at 1200 with start 500 becomes 700.
            val waveformsSeparatorsIndexes = waveformsInfos.downSampledStartIndexes
                .filter { separatorIndex -> separatorIndex in optIndexRange }
                .map { it - optIndexRange.first }

            addParallelPageAndBuildPdf(
                reportId = reportId,
                indexRange = optIndexRange,
                speed = speed,
                gain = gain,
                chartSamplingFrequency = waveformsInfos.chartSamplingFrequency,
                rawData = reportPageLeadDataList.map { reportPageLeadData -> reportPageLeadData.leadName to reportPageLeadData.data!!.toFloatArray() },
                recordInfos = recordInfos,
                separatorsIndexes = waveformsSeparatorsIndexes,
                filters = filters,
                pageOrientation = pageOrientation,
                pageNumber = pageNumber,
                pageId = ecgReportChartPage.id,
            ).collect { flow ->
                send(flow)
            }
        }
    }

}
