/*
 * Acts as the collector for one page's build flow. Each state it receives is passed to
 * updateStatesAndSend along with the fixed order, lock, channel and state map it was constructed
 * with.
 */
package vet.inpulse.app.analysis.ecg.services.impl

import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.app.shared.analysis.ecg.data.report.EcgReportPagePdfState

internal class AssembleAndBuildStateCollector (
    private val order: Int,
    private val statesLock: Any,
    private val channelFlow: ProducerScope<List<EcgReportPagePdfState>>,
    private val states: Map<Int, EcgReportPagePdfState>,
) : FlowCollector<EcgReportPagePdfState> {
    override suspend fun emit(value: EcgReportPagePdfState) {
        updateStatesAndSend(statesLock, channelFlow, states, order, value)
    }
}
