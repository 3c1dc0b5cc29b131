/*
 * Forwards each page state to updateStatesAndSend with the order, lock, channel and state map
 * given at construction, exactly as AssembleAndBuildStateCollector does, and adds no behaviour of
 * its own.
 */
package vet.inpulse.app.analysis.ecg.services.impl

import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.app.shared.analysis.ecg.data.report.EcgReportPagePdfState

internal class AssembleAndBuildStateCollectorSecond (
    private val order: Int,
    private val statesLock: Any,
    private val channelFlow: ProducerScope<List<EcgReportPagePdfState>>,
    private val states: Map<Int, EcgReportPagePdfState>,
) : FlowCollector<EcgReportPagePdfState> {
    override suspend fun emit(value: EcgReportPagePdfState) {
        updateStatesAndSend(statesLock, channelFlow, states, order, value)
    }
}
