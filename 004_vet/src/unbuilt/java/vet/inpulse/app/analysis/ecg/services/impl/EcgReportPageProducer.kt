/*
 * Builds the page images of an ECG report and sends them into a producer channel. It builds the
 * cover pages first and then every chart page. The cover-page flow is collected to completion
 * before any chart work starts, so the cover page count is known when chart pages are numbered.
 * Each chart page is then built in its own async coroutine in the producer's scope, and produce
 * returns only after all of them finish.
 */
package vet.inpulse.app.analysis.ecg.services.impl

import kotlin.uuid.Uuid

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.channels.ProducerScope

import vet.inpulse.app.acquisition.shared.services.impl.create
import vet.inpulse.app.shared.analysis.downloader.ecgAnalysis.EcgAnalysisRecordInfos
import vet.inpulse.app.shared.analysis.ecg.data.AnalysisWaveform
import vet.inpulse.app.shared.analysis.ecg.data.Cardiologist
import vet.inpulse.app.shared.analysis.ecg.data.convertToAnalysisWaveformMetadata
import vet.inpulse.app.shared.analysis.ecg.data.viewstate.EcgReportState
import vet.inpulse.core.models.model.EcgAnalysis
import vet.inpulse.core.models.model.EcgReport
import vet.inpulse.core.models.model.EcgReportChartPage
import vet.inpulse.core.pdfBuilder.shared.models.EcgCoverPage

private class EcgReportPageProducer(
    private val ecgReport: EcgReport?,
    private val service: EcgReportPdfServiceImpl,
    private val reportId: Uuid,
    private val recordInfos: EcgAnalysisRecordInfos,
    private val cardiologist: Cardiologist,
    private val waveforms: List<AnalysisWaveform>,
) {

    /**
     * Suspends until the cover pages are sent and every chart page coroutine has completed.
     */
    suspend fun produce(scope: ProducerScope<List<EcgReportState.PageAsImage>>) {
        // Returns without sending anything when the report is null or has no analysis.
        val analysis = ecgReport?.analysis ?: return
        // Narrows the analysis to V1, the only case this when handles.
        val analysisV1 = when (analysis) {
            is EcgAnalysis.V1 -> analysis
        }
        // Overwritten on each cover emission, so after collection it holds the size of the last
        // list sent.
        var coverPagesCount = 0
        val coverPage = EcgCoverPage.create(
            recordInfos,
            service.staticData,
            cardiologist,
            ecgReport.comments,
            ecgReport.conclusion,
            analysisV1.reportParameters,
            service.stringsRepository
        )
        service
            .updateCoverPagePdf(reportId, coverPage)
            .collect { coverPages ->
                coverPagesCount = coverPages.size
                // All cover pages go out before any chart page coroutine is started.
                scope.send(coverPages)
            }

        // The metadata and filters are computed once and shared by every chart page.
        val waveformsInfos = analysisV1.waveforms.convertToAnalysisWaveformMetadata()
        val filters = analysisV1.filters

        // With 2 cover pages, the chart page at index 0 is page 3 and the one at index 1 is page
        // 4. awaitAll throws if any page coroutine fails.
        analysisV1.chartPages
            .mapIndexed { index, page ->
                scope.async {
                    // Chart pages are numbered after the cover pages
                    val pageNumber = coverPagesCount + index + 1

                    // Each chart page variant goes to its own service builder, which receives the
                    // channel scope, the report id, the record infos, the filters and the page
                    // number.
                    when (page) {
                        is EcgReportChartPage.Waveform.MiniHolter.V1 -> service.createMiniHolterPageFromModel(
                            scope, reportId, page, waveformsInfos, waveforms,
                            pageNumber,
                            recordInfos,
                            filters
                        )

                        is EcgReportChartPage.Waveform.Parallel.V1 -> service.createParallelPageFromModel(
                            scope, reportId, page, waveformsInfos, waveforms, pageNumber,
                            recordInfos,
                            filters
                        )

                        is EcgReportChartPage.Hrv.V1 -> service.createHrvPageFromModel(
                            scope,
                            reportId,
                            analysisV1.rhythmAnalysis,
                            waveformsInfos,
                            page,
                            recordInfos,
                            filters,
                            pageNumber
                        )
                    }
                }
            }
            .awaitAll()
    }
}
