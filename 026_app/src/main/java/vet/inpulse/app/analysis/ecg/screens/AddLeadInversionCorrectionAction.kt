/*
 * Wraps the ECG analysis view model as a one-argument function value. A correction type chosen in
 * the screen is forwarded to addLeadInversionCorrection.
 */
package vet.inpulse.app.analysis.ecg.screens

import vet.inpulse.app.analysis.ecg.viewModels.EcgAnalysisViewModel
import vet.inpulse.app.shared.analysis.ecg.data.ElectrodeInversionCorrectionType

internal class AddLeadInversionCorrectionAction(
    private val viewModel: EcgAnalysisViewModel,
) : (ElectrodeInversionCorrectionType) -> Unit {
    override fun invoke(type: ElectrodeInversionCorrectionType) {
        viewModel.addLeadInversionCorrection(type)
    }
}
