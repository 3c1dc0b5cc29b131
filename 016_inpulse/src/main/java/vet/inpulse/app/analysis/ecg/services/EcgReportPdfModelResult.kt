package vet.inpulse.app.analysis.ecg.services

import vet.inpulse.app.shared.analysis.ecg.data.viewstate.EcgReportViewPage

/**
 * Outcome of building one report page. [Success] carries the [viewPage] plus the PDF-ready
 * [dataModel]; [Failure] carries the [viewPage] together with the [Failure.Reason] why no data
 * model could be built.
 */
sealed interface EcgReportPdfModelResult<out M, out V : EcgReportViewPage> {
    /**
     * A Success always carries both the PDF data model and the view page.
     */
    data class Success<M, V : EcgReportViewPage>(val dataModel: M, val viewPage: V) : EcgReportPdfModelResult<M, V>
    /**
     * Typed as Nothing for the model, so one Failure fits a result of any model type while keeping
     * its view page.
     */
    data class Failure<V : EcgReportViewPage>(val viewPage: V, val reason: Reason) : EcgReportPdfModelResult<Nothing, V> {
        enum class Reason { NoLeadData, MissingRhythmAnalysis }
    }
}
