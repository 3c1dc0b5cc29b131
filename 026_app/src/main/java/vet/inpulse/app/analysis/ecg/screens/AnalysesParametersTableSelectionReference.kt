/*
 * Exposes the view model's analyses-parameters-table selection update to the screen as a plain
 * (Int) -> Unit bound reference.
 */
package vet.inpulse.app.analysis.ecg.screens

import vet.inpulse.app.analysis.ecg.viewModels.report.conclusion.EcgAnalysisReportConclusionViewModel

internal fun analysesParametersTableSelectionReference(
    viewModel: EcgAnalysisReportConclusionViewModel,
): (Int) -> Unit = viewModel::updateAnalysesParametersTableSelectedAnalysis
