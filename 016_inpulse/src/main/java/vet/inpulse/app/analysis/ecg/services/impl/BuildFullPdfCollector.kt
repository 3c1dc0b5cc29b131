/*
 * Forwards each EcgReportPdfState it receives, unchanged and in the order emit is called, to the
 * wrapped downstream collector.
 */
package vet.inpulse.app.analysis.ecg.services.impl

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.app.shared.analysis.downloader.ecgAnalysis.EcgReportPdfState

internal class BuildFullPdfCollector (
    private val downstream: FlowCollector<EcgReportPdfState>,
): FlowCollector<EcgReportPdfState> {
    override suspend fun emit(value: EcgReportPdfState) {
        downstream.emit(value)
    }
}
