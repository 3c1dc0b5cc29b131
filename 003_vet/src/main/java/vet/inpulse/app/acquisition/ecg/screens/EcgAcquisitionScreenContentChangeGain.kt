/*
 * Wraps the view model as a one-argument function, so calling it with an EcgGain passes that gain
 * to changeEcgGain.
 */
package vet.inpulse.app.acquisition.ecg.screens

import vet.inpulse.app.acquisition.ecg.viewModels.EcgAcquisitionViewModel
import vet.inpulse.shared.models.EcgGain

private class EcgAcquisitionScreenContentChangeGain(private val viewModel: EcgAcquisitionViewModel) :
    Function1<EcgGain, Unit> {
    override fun invoke(gain: EcgGain) = viewModel.changeEcgGain(gain = gain)
}
