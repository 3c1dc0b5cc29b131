/*
 * Turns each emitted list of report pages into one readiness flag and passes it to the wrapped
 * downstream collector. This lets a Boolean flow report whether all report PDFs are ready.
 */
package vet.inpulse.app.analysis.ecg.viewModels

import kotlinx.coroutines.flow.FlowCollector

import vet.inpulse.app.shared.analysis.ecg.data.report.EcgReportPagePdfState
import vet.inpulse.app.shared.analysis.ecg.data.report.EcgReportPdfStatus

class ReportsGeneratedCollector<T>(downstream: FlowCollector<Boolean?>) :
    FlowCollector<T> {

    private val flowCollector: FlowCollector<Boolean?> = downstream

    override suspend fun emit(value: T) {
        // The cast is unchecked, so the upstream flow must emit lists of EcgReportPagePdfState.
        val list = value as List<EcgReportPagePdfState>
        // true only when there are pages and every one has its PDF generated
        val areReportsGenerated = list.isNotEmpty() && list.all {
            it.status is EcgReportPdfStatus.Generated
        }

        this.flowCollector.emit(areReportsGenerated)
    }
}
