/*
 * Wraps the view model as a function that forwards a SizeAndDensity, as newValue, to
 * updateKrafiksWaveformViewInfo on each call.
 */
package vet.inpulse.app.acquisition.ecg.screens

import vet.inpulse.app.acquisition.ecg.viewModels.EcgAcquisitionViewModel
import vet.inpulse.app.shared.utils.SizeAndDensity

private class EcgAcquisitionScreenContentUpdateWaveformViewInfo(
    private val viewModel: EcgAcquisitionViewModel
) : Function1<SizeAndDensity, Unit> {
    override fun invoke(sizeAndDensity: SizeAndDensity) = viewModel.updateKrafiksWaveformViewInfo(
        newValue = sizeAndDensity
    )
}
