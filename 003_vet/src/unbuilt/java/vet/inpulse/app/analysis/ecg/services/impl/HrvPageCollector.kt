/*
 * Pushes each page view state emitted by a flow into the channel of the wrapped producer.
 */
package vet.inpulse.app.analysis.ecg.services.impl

import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.app.shared.analysis.ecg.data.viewstate.EcgReportPageViewState

private class HrvPageCollector<T : EcgReportPageViewState>(
    private val scope: ProducerScope<EcgReportPageViewState>
) : FlowCollector<EcgReportPageViewState> {
    override suspend fun emit(value: EcgReportPageViewState) {
        // If the channel buffer is full, this suspends the emitter until the consumer takes a
        // page.
        scope.send(value)
    }
}
