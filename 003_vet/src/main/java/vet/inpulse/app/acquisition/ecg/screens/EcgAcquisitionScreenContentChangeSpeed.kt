/*
 * Wraps the view model as a one-argument function, so calling it with an EcgSpeed passes that
 * speed to changeEcgSpeed.
 */
package vet.inpulse.app.acquisition.ecg.screens

import vet.inpulse.app.acquisition.ecg.viewModels.EcgAcquisitionViewModel
import vet.inpulse.shared.models.EcgSpeed

private class EcgAcquisitionScreenContentChangeSpeed(private val viewModel: EcgAcquisitionViewModel) :
    Function1<EcgSpeed, Unit> {
    override fun invoke(speed: EcgSpeed) = viewModel.changeEcgSpeed(speed = speed)
}
