package vet.inpulse.app.analysis.ecg.services.impl

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.FlowCollector

import vet.inpulse.app.shared.analysis.ecg.data.viewstate.EcgReportState

/**
 * A respective collector for the cover pages images stream, it sends the state to the channelFlow.
 */
private class CoverPagesCollector(
    private val channelFlowScope: ProducerScope<List<EcgReportState.PageAsImage>>,
    private val coverPagesCount: Ref.IntRef,
) : FlowCollector<List<EcgReportState.PageAsImage>> {
    // Sends the state, then counts the emission.
    override suspend fun emit(newState: List<EcgReportState.PageAsImage>) {
        // Send suspends while the channel is full, so the count only grows once the state was
        // accepted.
        channelFlowScope.send(newState)
        // The shared counter lets the caller see how many cover-page emissions were sent.
        coverPagesCount.element++
    }
}
