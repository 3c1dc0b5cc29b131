/*
 * Adapts the ECG acquisition view model to a function taking an EcgSpeed, forwarding each call to
 * changeEcgSpeed.
 */
package vet.inpulse.app.acquisition.ecg.screens

import vet.inpulse.app.acquisition.ecg.viewModels.EcgAcquisitionViewModel
import vet.inpulse.shared.models.EcgSpeed

internal class ChangeEcgSpeedFunction(
    private val viewModel: EcgAcquisitionViewModel,
) : (EcgSpeed) -> Unit {
    override fun invoke(speed: EcgSpeed) {
        viewModel.changeEcgSpeed(speed)
    }
}
