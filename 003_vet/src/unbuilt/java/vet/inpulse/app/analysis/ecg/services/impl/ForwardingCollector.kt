/*
 * Hands each PDF state straight on to the wrapped collector, unchanged and in order, with nothing
 * filtered.
 */
package vet.inpulse.app.analysis.ecg.services.impl

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.app.shared.analysis.downloader.ecgAnalysis.EcgReportPdfState

private class ForwardingCollector(
    private val collector: FlowCollector<EcgReportPdfState>
) : FlowCollector<EcgReportPdfState> {
    override suspend fun emit(state: EcgReportPdfState) {
        collector.emit(state)
    }
}
