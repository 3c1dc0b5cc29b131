/*
 * Builds the PDF state of one HRV report page and publishes it into a map of page states keyed by
 * order. assembleAndBuild first asks the model assembler for an HRV model built from the rhythm
 * analysis, waveform infos, page definition and record infos. On success, the caching builder's
 * flow of page states is collected by an HrvPageCollector, which writes each state under this
 * page's order. On failure, one error state goes under that same order. The lock, producer channel
 * and map are passed in from outside, so several page builders can share them.
 */
package vet.inpulse.app.analysis.ecg.services.impl

import kotlin.uuid.Uuid

import kotlinx.coroutines.channels.ProducerScope

import vet.inpulse.app.analysis.ecg.services.EcgReportPdfModelAssembler
import vet.inpulse.app.analysis.ecg.services.EcgReportPdfModelResult
import vet.inpulse.app.shared.analysis.downloader.ecgAnalysis.EcgAnalysisRecordInfos
import vet.inpulse.app.shared.analysis.ecg.data.AnalysisWaveformsInfos
import vet.inpulse.app.shared.analysis.ecg.data.report.EcgReportPagePdfState
import vet.inpulse.app.shared.analysis.ecg.data.report.EcgReportPdfStatus
import vet.inpulse.app.shared.analysis.ecg.data.viewstate.EcgReportViewPage
import vet.inpulse.core.models.model.EcgReportChartPage
import vet.inpulse.core.models.model.EcgRhythmAnalysis
import vet.inpulse.core.pdfBuilder.shared.models.HrvPage

internal class AssembleAndBuildHrvPage(
    private val modelAssembler: EcgReportPdfModelAssembler,
    private val cachingBuilder: EcgReportCachingBuilder,
    private val rhythmAnalysis: EcgRhythmAnalysis,
    private val waveformsInfos: AnalysisWaveformsInfos,
    private val hrvPage: EcgReportChartPage.Hrv.V1,
    private val recordInfos: EcgAnalysisRecordInfos,
    private val reportId: Uuid,
    private val order: Int,
    private val statesLock: Any,
    private val channel: ProducerScope<List<EcgReportPagePdfState>>,
    private val states: MutableMap<Int, EcgReportPagePdfState>
) {

    /**
     * Suspends until the model is assembled and, on success, until the builder's flow completes,
     * because collect returns only then.
     */
    suspend fun assembleAndBuild() {
        val modelResult = modelAssembler.assembleHrvFromDefinition(
            rhythmAnalysis = rhythmAnalysis,
            waveformsInfos = waveformsInfos,
            definition = hrvPage,
            recordInfos = recordInfos
        )

        when (modelResult) {
            is EcgReportPdfModelResult.Success -> {
                // The casts hold only if a successful HRV assembly carries an HrvPage model and an
                // Hrv view page; any other type throws ClassCastException here.
                cachingBuilder.buildHrvPage(
                    reportId = reportId,
                    model = modelResult.dataModel as HrvPage,
                    viewPage = modelResult.viewPage as EcgReportViewPage.Hrv
                ).collect(
                    HrvPageCollector(
                        order = order,
                        statesLock = statesLock,
                        channel = channel,
                        states = states
                    )
                )
            }

            is EcgReportPdfModelResult.Failure -> {
                // A failed assembly still gives this page's slot a state, built from the failure's
                // view page with status CreateModelFailed.
                val state = EcgReportPagePdfState(
                    page = modelResult.viewPage,
                    preview = "",
                    status = EcgReportPdfStatus.Error.CreateModelFailed
                )
                updateStatesAndSend(statesLock, channel, states, order, state)
            }
        }
    }
}
