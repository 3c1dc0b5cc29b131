/*
 * On each language emission, asks every current PDF report page to be regenerated by its page id.
 */
package vet.inpulse.app.analysis.ecg.services.impl

internal suspend fun EcgAnalysisServiceImpl.collectLanguageChanges() {
    stringsRepository.language.collect {
        ecgReportPdfPageStates.value.forEach {
            tryGeneratePdfPageAgain(it.viewPage.id)
        }
    }
}
