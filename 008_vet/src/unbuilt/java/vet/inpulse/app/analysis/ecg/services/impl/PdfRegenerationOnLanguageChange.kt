/*
 * Suspends while collecting language changes, regenerating the PDF pages on each emission.
 */
package vet.inpulse.app.analysis.ecg.services.impl

class PdfRegenerationOnLanguageChange(
    private val service: EcgAnalysisServiceImpl,
) {
    suspend fun run() {
        service.stringsRepository.language.collect(PdfRegenerationCollector(service))
    }
}
