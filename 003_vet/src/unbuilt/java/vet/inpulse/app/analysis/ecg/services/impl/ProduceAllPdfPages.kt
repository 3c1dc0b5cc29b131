/*
 * Builds the PDF pages of an ECG report inside a producer coroutine, whose channel is the output.
 * The cover page is built first, and its flow is fully collected and sent before any chart page is
 * started. Each chart page of a V1 analysis is then handed to a type-specific builder on the
 * service, each in its own async child of this producer. Waveform metadata, filters and the
 * producer itself are shared by all of these builders. The function returns only once every chart
 * page builder has completed.
 */
package vet.inpulse.app.analysis.ecg.services.impl

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.channels.ProducerScope
import vet.inpulse.app.acquisition.shared.services.impl.create
import vet.inpulse.app.shared.analysis.downloader.ecgAnalysis.EcgAnalysisRecordInfos
import vet.inpulse.app.shared.analysis.ecg.data.AnalysisWaveform
import vet.inpulse.app.shared.analysis.ecg.data.Cardiologist
import vet.inpulse.app.shared.analysis.ecg.data.convertToAnalysisWaveformMetadata
import vet.inpulse.app.shared.analysis.ecg.data.viewstate.EcgReportPageViewState
import vet.inpulse.core.models.model.EcgAnalysis
import vet.inpulse.core.models.model.EcgReport
import vet.inpulse.core.models.model.EcgReportChartPage
import vet.inpulse.core.pdfBuilder.shared.models.CoverPage

/**
 * Génère en parallèle toutes les pages PDF d'un rapport ECG :
 * page de garde + pages WAVEFORM (mini Holter / parallèle) + pages HRV.
 *
 * Chaque page est produite par un builder dédié puis émise via `send()`
 * dans le channel. Sans rapport ou sans analyse, rien n'est émis.
 */
@Suppress("LongParameterList")
internal suspend fun ProducerScope<EcgReportPageViewState>.produceAllPdfPages(
    service: EcgReportPdfServiceImpl,
    report: EcgReport?,
    info: EcgAnalysisRecordInfos,
    cardiologue: Cardiologist,
    waveforms: List<AnalysisWaveform>,
) {
    // The elvis returns when either the report or its analysis is null, and it smart-casts report
    // to non-null, which is why report.comments needs no safe call below.
    val analysis = report?.analysis ?: return

    // Only the V1 analysis shape has a branch, so any other shape sends nothing.
    when (analysis) {
        is EcgAnalysis.V1 -> {
            val coverPage =
                CoverPage.create(
                    ecgAnalysisRecordInfos = info,
                    medicalStructure = service.staticData,
                    cardiologist = cardiologue,
                    comments = report.comments,
                    conclusion = report.conclusion,
                    analysisParameters = analysis.reportParameters,
                    strings = service.stringsRepository,
                )
            // collect runs to completion before the chart pages are launched, so the cover page
            // output reaches the channel ahead of any chart page.
            service.updateCoverPagePdf(coverPage).collect { send(it) }
            // Converted once here and passed to every chart page, rather than being recomputed per
            // page.
            val waveformsInfos = convertToAnalysisWaveformMetadata(analysis.waveforms)
            val sharedFilters = analysis.filters
            // Kept under its own name because inside with(service) the receiver is the service,
            // while the page builders need this producer as their extension receiver.
            val coroutineScope = this

            // Page numbers are index + 1 and do not count the cover page, so chartPages
            // [MiniHolter, Hrv] become pages 1 and 2. awaitAll suspends until every builder
            // finishes and fails if any of them fails.
            analysis
                .chartPages
                .mapIndexed { i, p ->
                    async {
                        when (p) {
                            is EcgReportChartPage.Waveform.MiniHolter.V1 ->
                                with(service) {
                                    coroutineScope.createMiniHolterPageFromModel(
                                        p,
                                        waveformsInfos,
                                        waveforms,
                                        i + 1,
                                        info,
                                        sharedFilters,
                                    )
                                }
                            is EcgReportChartPage.Waveform.Parallel.V1 ->
                                with(service) {
                                    coroutineScope.createParallelPageFromModel(
                                        p,
                                        waveformsInfos,
                                        waveforms,
                                        i + 1,
                                        info,
                                        sharedFilters,
                                    )
                                }
                            is EcgReportChartPage.Hrv.V1 ->
                                with(service) {
                                    // HRV pages take the analysis-wide rhythm analysis, but not
                                    // the raw waveform list that the two waveform page builders
                                    // receive.
                                    coroutineScope.createHrvPageFromModel(
                                        rhythmAnalysis = analysis.rhythmAnalysis,
                                        waveforms = waveformsInfos,
                                        chartPage = p,
                                        info = info,
                                        sharedFilters = sharedFilters,
                                        pageNumber = i + 1,
                                    )
                                }
                        }
                    }
                }.awaitAll()
        }
    }
}
