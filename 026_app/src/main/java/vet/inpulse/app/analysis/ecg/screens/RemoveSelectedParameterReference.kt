/*
 * Exposes the view model's removeSelectedParameter to the screen as an (Int) -> Unit bound
 * reference.
 */
package vet.inpulse.app.analysis.ecg.screens

import vet.inpulse.app.analysis.ecg.viewModels.report.conclusion.EcgAnalysisReportConclusionViewModel

internal fun removeSelectedParameterReference(
    viewModel: EcgAnalysisReportConclusionViewModel,
): (Int) -> Unit = viewModel::removeSelectedParameter
