/*
 * Exposes the view model's favorite-parameter update to the screen as a two-argument bound
 * reference that takes the ECG lead and the favorite parameter.
 */
package vet.inpulse.app.analysis.ecg.screens

import vet.inpulse.app.analysis.ecg.viewModels.report.conclusion.EcgAnalysisReportConclusionViewModel
import vet.inpulse.app.shared.analysis.ecg.data.EcgReportParameterTableData
import vet.inpulse.core.models.model.EcgLead

internal fun favoriteParameterUpdateReference(
    viewModel: EcgAnalysisReportConclusionViewModel,
): (EcgLead, EcgReportParameterTableData.Parameter.Favorite) -> Unit = viewModel::updateSelectAnalysesFavoriteParameter
