/*
 * Builds the PDF states for one mini-Holter page of an ECG report. It first asks the manager's
 * model assembler to turn the page definition, waveforms, record infos and filters into a model.
 * On success, it streams the page states from the manager's caching builder. On failure, it
 * produces a single error state. Every resulting state goes to updateStatesAndSend along with the
 * shared lock, the channel, the state map and this page's order, so the page is always identified
 * by the same order.
 */
package vet.inpulse.app.analysis.ecg.services.impl

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.ProducerScope
import kotlin.uuid.Uuid
import vet.inpulse.app.analysis.ecg.services.EcgReportPdfModelResult
import vet.inpulse.app.shared.analysis.downloader.ecgAnalysis.EcgAnalysisRecordInfos
import vet.inpulse.app.shared.analysis.ecg.data.AnalysisWaveform
import vet.inpulse.app.shared.analysis.ecg.data.AnalysisWaveformsInfos
import vet.inpulse.app.shared.analysis.ecg.data.report.EcgReportPagePdfState
import vet.inpulse.app.shared.analysis.ecg.data.report.EcgReportPdfStatus
import vet.inpulse.app.shared.analysis.ecg.data.viewstate.EcgReportViewPage
import vet.inpulse.core.models.model.EcgReportChartPage
import vet.inpulse.core.models.model.FilterPipeline
import vet.inpulse.core.pdfBuilder.shared.models.WaveformChartPage

internal class AssembleAndBuildAction (
    private val manager: EcgReportPdfManagerImpl,
    private val miniHolter: EcgReportChartPage.Waveform.MiniHolter.V1,
    private val waveformsInfos: AnalysisWaveformsInfos,
    private val waveforms: List<AnalysisWaveform>,
    private val recordInfos: EcgAnalysisRecordInfos,
    private val filters: FilterPipeline,
    private val reportId: Uuid,
    private val order: Int,
    private val statesLock: Any,
    private val channelFlow: ProducerScope<List<EcgReportPagePdfState>>,
    private val states: Map<Int, EcgReportPagePdfState>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        when(val result = manager.modelAssembler.assembleMiniholterFromDefinition(
            miniHolter,
            waveformsInfos,
            waveforms,
            recordInfos,
            filters,
        )){
            is EcgReportPdfModelResult.Success -> {
                // The casts throw ClassCastException if the assembler returns a model or view page
                // that is not a waveform chart.
                val flow = manager.cachingBuilder.buildWaveformChartPage(
                    reportId,
                    result.dataModel as WaveformChartPage,
                    result.viewPage as EcgReportViewPage.Waveform,
                )
                // collect suspends until the builder's flow completes, and each state it emits is
                // handed on with this page's order.
                flow.collect(
                    AssembleAndBuildStateCollector (
                        order = order,
                        statesLock = statesLock,
                        channelFlow = channelFlow,
                        states = states,
                    ),
                )
            }
            is EcgReportPdfModelResult.Failure -> {
                // The page keeps the view page the assembler returned, but is marked
                // CreateModelFailed and never reaches the builder.
                val state = EcgReportPagePdfState(
                    result.viewPage,
                    "",
                    EcgReportPdfStatus.Error.CreateModelFailed,
                )
                updateStatesAndSend(
                    statesLock, channelFlow, states, order,
                    state
                )
            }
        }
    }
}
