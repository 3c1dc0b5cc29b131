/*
 * Forwards the waveform view's size and density to the view model as a (SizeAndDensity) -> Unit
 * function object that holds no state itself.
 */
package vet.inpulse.app.acquisition.nibp.screens

import vet.inpulse.app.acquisition.nibp.viewModels.NibpAcquisitionViewModel
import vet.inpulse.app.shared.utils.SizeAndDensity

/**
 * Passes the Krafiks waveform view's [SizeAndDensity] to
 * [NibpAcquisitionViewModel.updateKrafiksWaveformViewInfo].
 */
internal class UpdateKrafiksWaveformViewInfoAction(
    private val viewModel: NibpAcquisitionViewModel,
) : (SizeAndDensity) -> Unit {

    /**
     * The value is passed on unchanged, with no checks made here.
     */
    override fun invoke(p1: SizeAndDensity) {
        viewModel.updateKrafiksWaveformViewInfo(p1)
    }

}
