/*
 * Collects the states emitted by an HRV page's build flow and forwards each one into the shared
 * page-state map and channel, keyed by that page's order.
 */
package vet.inpulse.app.analysis.ecg.services.impl

import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.FlowCollector

import vet.inpulse.app.shared.analysis.ecg.data.report.EcgReportPagePdfState

internal class HrvPageCollector(
    private val order: Int,
    private val statesLock: Any,
    private val channel: ProducerScope<List<EcgReportPagePdfState>>,
    private val states: MutableMap<Int, EcgReportPagePdfState>
) : FlowCollector<EcgReportPagePdfState> {

    /**
     * Every state of one page uses the same order, so successive states of that page are always
     * written under the same key.
     */
    override suspend fun emit(value: EcgReportPagePdfState) {
        updateStatesAndSend(statesLock, channel, states, order, value)
    }
}
