/*
 * Adapts the ECG acquisition view model to a function taking an EcgGain, forwarding each call to
 * changeEcgGain.
 */
package vet.inpulse.app.acquisition.ecg.screens

import vet.inpulse.app.acquisition.ecg.viewModels.EcgAcquisitionViewModel
import vet.inpulse.shared.models.EcgGain

internal class ChangeEcgGainFunction(
    private val viewModel: EcgAcquisitionViewModel,
) : (EcgGain) -> Unit {
    override fun invoke(gain: EcgGain) {
        viewModel.changeEcgGain(gain)
    }
}
