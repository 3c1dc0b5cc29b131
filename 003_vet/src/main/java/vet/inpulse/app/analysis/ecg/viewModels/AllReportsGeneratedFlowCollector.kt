/*
 * Maps each upstream list of report pages to whether every page's status is Generated.
 */
package vet.inpulse.app.analysis.ecg.viewModels

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.app.shared.analysis.ecg.data.viewstate.EcgReportPageViewState

class AllReportsGeneratedFlowCollector<T>(private val downstream: FlowCollector<Boolean>) :
    FlowCollector<T> {

    override suspend fun emit(value: T) {
        // An empty list yields true, since all() holds vacuously.
        downstream.emit((value as List<EcgReportPageViewState>).all { it.status is EcgReportPageViewState.Status.Generated })
    }
}
