/*
 * Responds to each emitted language by asking the service to regenerate every PDF page currently
 * held in its page states.
 */
package vet.inpulse.app.analysis.ecg.services.impl

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.core.models.utils.AvailableLanguage

class PdfRegenerationCollector(
    private val service: EcgAnalysisServiceImpl,
) : FlowCollector<AvailableLanguage> {
    override suspend fun emit(value: AvailableLanguage) {
        service.ecgReportPdfPageStates.value.forEach {
            service.tryGeneratePdfPageAgain(it.viewPage.id)
        }
    }
}
