package vet.inpulse.app.analysis.ecg.services.impl

import kotlinx.collections.immutable.PersistentList
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import vet.inpulse.app.shared.analysis.ecg.data.report.EcgReportPagePdfState

/**
 * Converts freshly-emitted ECG report pages into a PDF state and replaces the
 * service's `ecgReportPdfState` flow value.
 */
internal class EcgReportPdfStateCollector(
    private val service: EcgAnalysisServiceImpl,
) : FlowCollector<PersistentList<EcgReportPagePdfState>> {
    /**
     * Each emission fully replaces the PDF state; earlier builds are not merged, so the flow
     * always reflects only the most recent page list.
     */
    override suspend fun emit(value: PersistentList<EcgReportPagePdfState>) {
        val built = service.getEcgReportPdfStateFromEcgReportPages(value)
        service.ecgReportPdfState.update { built }
    }
}
