/*
 * Adapts the view model to a function of SizeAndDensity, forwarding each value to
 * updateKrafiksWaveformViewInfo as it arrives.
 */
package vet.inpulse.app.acquisition.ecg.screens

import vet.inpulse.app.acquisition.ecg.viewModels.EcgAcquisitionViewModel
import vet.inpulse.app.shared.utils.SizeAndDensity

internal class UpdateWaveformViewInfoFunction(
    private val viewModel: EcgAcquisitionViewModel,
) : (SizeAndDensity) -> Unit {
    override fun invoke(sizeAndDensity: SizeAndDensity) {
        viewModel.updateKrafiksWaveformViewInfo(sizeAndDensity)
    }
}
