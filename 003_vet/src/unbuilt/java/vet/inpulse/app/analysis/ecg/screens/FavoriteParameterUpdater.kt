/*
 * Callable object that passes an ECG lead and a favorite parameter entry to the view model, which
 * updates the favorite parameter for the selected analyses.
 */
package vet.inpulse.app.analysis.ecg.screens

import vet.inpulse.app.analysis.ecg.viewModels.report.conclusion.EcgAnalysisReportConclusionViewModel
import vet.inpulse.app.shared.analysis.ecg.data.EcgReportParameterTableData
import vet.inpulse.core.models.model.EcgLead

internal class FavoriteParameterUpdater(private val viewModel: EcgAnalysisReportConclusionViewModel) {
    operator fun invoke(
        lead: EcgLead,
        favorite: EcgReportParameterTableData.Parameter.Favorite
    ) {
        // Both arguments are passed on unchanged, in the same order.
        viewModel.updateSelectAnalysesFavoriteParameter(
            lead, favorite
        )
    }
}
