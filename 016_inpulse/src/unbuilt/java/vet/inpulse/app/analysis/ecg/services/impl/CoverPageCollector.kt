/*
 * Collects the states emitted by the cover page's build flow and forwards each one, under key 0,
 * into the shared page-state map and channel.
 */
package vet.inpulse.app.analysis.ecg.services.impl

import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.FlowCollector

import vet.inpulse.app.shared.analysis.ecg.data.report.EcgReportPagePdfState

internal class CoverPageCollector(
    private val statesLock: Any,
    private val channel: ProducerScope<List<EcgReportPagePdfState>>,
    private val states: MutableMap<Int, EcgReportPagePdfState>
) : FlowCollector<EcgReportPagePdfState> {

    /**
     * Each value is passed on together with the shared lock, channel and map.
     */
    override suspend fun emit(value: EcgReportPagePdfState) {
        // The cover page always takes slot 0.
        updateStatesAndSend(statesLock, channel, states, 0, value)
    }
}
