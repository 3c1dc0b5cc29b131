/*
 * Passes each EcgReportPdfState value unchanged to the wrapped downstream collector, in arrival
 * order, suspending until downstream returns.
 */
package vet.inpulse.app.analysis.ecg.services.impl

import kotlinx.coroutines.flow.FlowCollector

import vet.inpulse.app.shared.analysis.downloader.ecgAnalysis.EcgReportPdfState

private class ForwardingCollector(
    private val downstream: FlowCollector<EcgReportPdfState>,
) : FlowCollector<EcgReportPdfState> {
    override suspend fun emit(value: EcgReportPdfState) {
        downstream.emit(value)
    }
}
