/*
 * Collector that passes each emitted report page view state to the service's
 * updateEcgReportPagesWithNewValue, so collecting a flow with it writes every value into the
 * report pages.
 */
package vet.inpulse.app.analysis.ecg.services.impl

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.app.shared.analysis.ecg.data.viewstate.EcgReportPageViewState

internal class HrvDataFromIndexesCollector(private val service: EcgAnalysisServiceImpl) : FlowCollector<EcgReportPageViewState> {
    override suspend fun emit(it: EcgReportPageViewState) {
        service.updateEcgReportPagesWithNewValue(it)
    }
}
