/*
 * Forwards each list of mini-holter page images it collects into a producer channel, so that a
 * flow's output can feed that channel.
 */
package vet.inpulse.app.analysis.ecg.services.impl

import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.FlowCollector

import vet.inpulse.app.shared.analysis.ecg.data.viewstate.EcgReportState

private class MiniHolterPageSender(
    private val scope: ProducerScope<List<EcgReportState.PageAsImage>>
) : FlowCollector<List<EcgReportState.PageAsImage>> {

    /**
     * scope.send suspends while the channel buffer is full and throws if the channel is closed.
     */
    override suspend fun emit(value: List<EcgReportState.PageAsImage>) = scope.send(value)
}
