/*
 * Wraps the view model's removeLeadInversionCorrection as an (Int) -> Unit function value, passing
 * each Int on unchanged.
 */
package vet.inpulse.app.analysis.ecg.screens

import vet.inpulse.app.analysis.ecg.viewModels.EcgAnalysisViewModel

internal class RemoveLeadInversionCorrection(
    private val viewModel: EcgAnalysisViewModel,
) : (Int) -> Unit {
    override fun invoke(value: Int) = viewModel.removeLeadInversionCorrection(value)
}
