package vet.inpulse.app.analysis.ecg.services.impl

import kotlin.jvm.internal.Ref
import vet.inpulse.app.shared.analysis.ecg.data.report.EcgReportPagePdfState
import vet.inpulse.app.shared.analysis.ecg.data.report.EcgReportPdfStatus

// Keeps the latest page states and reports whether any page ended in an error.
internal class BuildFullPdfErrorCheck (
    private val pdfStates: Ref.ObjectRef<List<EcgReportPagePdfState>>,
) : suspend (List<EcgReportPagePdfState>) -> Boolean {
    /**
     * Stores the list before checking it, so the caller still sees the latest page states even
     * when an error stops the build.
     */
    override suspend fun invoke(pageStates: List<EcgReportPagePdfState>): Boolean {
        pdfStates.element = pageStates
        return pageStates.any { it.status is EcgReportPdfStatus.Error }
    }
}
