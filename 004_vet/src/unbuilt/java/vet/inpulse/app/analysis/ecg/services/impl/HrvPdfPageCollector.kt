/*
 * Merges each emitted batch of HRV report pages into the service's page list with
 * updateWithNewStates, then sorts by page number.
 */
package vet.inpulse.app.analysis.ecg.services.impl

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import vet.inpulse.app.shared.analysis.ecg.data.viewstate.EcgReportState

internal class HrvPdfPageCollector(
    private val service: EcgAnalysisServiceImpl
) : FlowCollector<List<EcgReportState.PageAsImage>> {
    override suspend fun emit(value: List<EcgReportState.PageAsImage>) {
        service.ecgReportPageStates.update {
            // Page numbers are kept as given, not renumbered.
            service.updateWithNewStates(it, value)
                .sortedBy(EcgReportState.PageAsImage::pageNumber)
        }
    }
}
