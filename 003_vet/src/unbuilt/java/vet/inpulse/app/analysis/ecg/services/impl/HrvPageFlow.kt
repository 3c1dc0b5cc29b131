/*
 * Produces one HRV report page for a page collector. It converts the absolute sample range to
 * down-sampled indexes. It then emits a Generating view state keyed by the page number, builds the
 * HrvPage model and hands rendering to the service along with an HrvPdfWriter. The key matters to
 * collectors such as PageCollector, which match later emissions by key and update the status of
 * the page they already hold.
 */
package vet.inpulse.app.analysis.ecg.services.impl

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.app.acquisition.shared.services.impl.create
import vet.inpulse.app.analysis.ecg.utils.convertOriginalAbsoluteIndexesToDownSampledAbsoluteIndexes
import vet.inpulse.app.shared.analysis.downloader.ecgAnalysis.EcgAnalysisRecordInfos
import vet.inpulse.app.shared.analysis.ecg.data.AnalysisWaveformsInfos
import vet.inpulse.app.shared.analysis.ecg.data.viewstate.EcgReportPageViewState
import vet.inpulse.core.models.model.HrvPoint
import vet.inpulse.core.pdfBuilder.shared.models.HrvPage
import vet.inpulse.shared.models.PageOrientation

private class HrvPageFlow(
    private val absoluteIndexes: IntRange,
    private val waveformsInfos: AnalysisWaveformsInfos,
    private val service: EcgReportPdfServiceImpl,
    private val page: Int,
    private val histogramStep: Int,
    private val orientation: PageOrientation,
    private val minimumHeartRate: Int,
    private val meanHeartRate: Int,
    private val maximumHeartRate: Int,
    private val recordInfos: EcgAnalysisRecordInfos,
    private val hrvData: List<List<HrvPoint>>
) : suspend (FlowCollector<EcgReportPageViewState>) -> Unit {
    override suspend fun invoke(
        collector: FlowCollector<EcgReportPageViewState>
    ) {
        // The down-sampled indexes feed only the interval text and the title, each paired with the
        // chart sampling frequency; the view state itself keeps the original absolute range.
        val downSampledIndexes =
            absoluteIndexes.convertOriginalAbsoluteIndexesToDownSampledAbsoluteIndexes(
                waveformsInfos
            )

        val pageViewState = EcgReportPageViewState.Hrv(
            key = page,
            status = EcgReportPageViewState.Status.Generating,
            indexes = absoluteIndexes,
            histogramStep = histogramStep,
            orientation = orientation,
            dataIntervalString = service.toIntervalString(
                downSampledIndexes,
                waveformsInfos.chartSamplingFrequency
            ),
            minimumHeartRate = minimumHeartRate,
            meanHeartRate = meanHeartRate,
            maximumHeartRate = maximumHeartRate
        )
        // Emitted before any PDF work starts, so the page is listed as Generating first; the
        // service call below receives this same view state to build on.
        collector.emit(pageViewState)

        // The title comes from the service, using the record infos and the down-sampled range
        // rather than the original indexes.
        val hrvPage = HrvPage.create(
            service.getHrvTitle(
                recordInfos,
                downSampledIndexes,
                waveformsInfos.chartSamplingFrequency
            ),
            "",
            hrvData,
            histogramStep,
            minimumHeartRate,
            meanHeartRate,
            maximumHeartRate,
            waveformsInfos
        )

        // Rendering is delegated: the service gets the view state plus a writer that turns the
        // HrvPage into PDF output on a sink.
        service.buildPdfChartPageAndImageAndUpdateViewState(
            collector = collector,
            pageViewState = pageViewState,
            orientation = orientation,
            pdfWriter = HrvPdfWriter(service, hrvPage)
        )
    }
}
