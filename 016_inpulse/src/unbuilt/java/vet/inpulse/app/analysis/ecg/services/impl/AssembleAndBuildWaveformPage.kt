/*
 * Builds the PDF state of one parallel waveform report page and publishes it into a map of page
 * states keyed by order. assembleAndBuild first asks the model assembler for a parallel model from
 * the page definition, waveform infos, waveform list, record infos and filter pipeline, then
 * branches on the result. On success, the caching builder's flow of page states is collected by a
 * WaveformPageCollector under this page's order. On failure, one error state is written under that
 * order. The lock, channel and map come from outside and can be shared with other page builders.
 */
package vet.inpulse.app.analysis.ecg.services.impl

import kotlin.uuid.Uuid

import kotlinx.coroutines.channels.ProducerScope

import vet.inpulse.app.analysis.ecg.services.EcgReportPdfModelAssembler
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

internal class AssembleAndBuildWaveformPage(
    private val modelAssembler: EcgReportPdfModelAssembler,
    private val cachingBuilder: EcgReportCachingBuilder,
    private val waveformPage: EcgReportChartPage.Waveform.Parallel.V1,
    private val waveformsInfos: AnalysisWaveformsInfos,
    private val waveforms: List<AnalysisWaveform>,
    private val recordInfos: EcgAnalysisRecordInfos,
    private val filters: FilterPipeline,
    private val reportId: Uuid,
    private val order: Int,
    private val statesLock: Any,
    private val channel: ProducerScope<List<EcgReportPagePdfState>>,
    private val states: MutableMap<Int, EcgReportPagePdfState>
) {

    /**
     * Returns only after assembly and, on success, after the whole build flow has been collected.
     */
    suspend fun assembleAndBuild() {
        val modelResult = modelAssembler.assembleParallelFromDefinition(
            waveform = waveformPage,
            info = waveformsInfos,
            waveforms = waveforms,
            recordInfos = recordInfos,
            filters = filters
        )

        when (modelResult) {
            is EcgReportPdfModelResult.Success -> {
                // A successful parallel assembly must carry a WaveformChartPage model and a
                // Waveform view page, or these casts throw ClassCastException.
                cachingBuilder.buildWaveformChartPage(
                    reportId = reportId,
                    model = modelResult.dataModel as WaveformChartPage,
                    viewPage = modelResult.viewPage as EcgReportViewPage.Waveform
                ).collect(
                    WaveformPageCollector(
                        order = order,
                        statesLock = statesLock,
                        channel = channel,
                        states = states
                    )
                )
            }

            is EcgReportPdfModelResult.Failure -> {
                // Even when the model cannot be assembled, this page's slot receives a state,
                // built from the failure's view page and marked CreateModelFailed.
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
