/*
 * Returns a callback that passes each new SizeAndDensity to the view model's waveform view-info
 * update.
 */
package vet.inpulse.app.acquisition.nibp.screens

import vet.inpulse.app.acquisition.nibp.viewModels.NibpAcquisitionViewModel
import vet.inpulse.app.shared.utils.SizeAndDensity

fun waveformViewInfoUpdater(viewModel: NibpAcquisitionViewModel): (util: SizeAndDensity) -> Unit {
    return viewModel::updateKrafiksWaveformViewInfo
}
