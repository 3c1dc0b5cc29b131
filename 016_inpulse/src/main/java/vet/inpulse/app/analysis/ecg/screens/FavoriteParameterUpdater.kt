/*
 * Forwards a lead and its chosen favorite parameter to the conclusion view model's
 * favorite-parameter update.
 */
package vet.inpulse.app.analysis.ecg.screens

import vet.inpulse.app.analysis.ecg.viewModels.report.conclusion.EcgAnalysisReportConclusionViewModel
import vet.inpulse.app.shared.analysis.ecg.data.EcgReportParameterTableData
import vet.inpulse.core.models.model.EcgLead

/**
 * Implementing the two-argument function type lets an instance be passed directly wherever such a
 * callback is expected.
 */
internal class FavoriteParameterUpdater(
    private val viewModel: EcgAnalysisReportConclusionViewModel,
) : (EcgLead, EcgReportParameterTableData.Parameter.Favorite) -> Unit {
    override fun invoke(
        lead: EcgLead,
        favorite: EcgReportParameterTableData.Parameter.Favorite,
    ) {
        viewModel.updateSelectAnalysesFavoriteParameter(lead, favorite)
    }
}
