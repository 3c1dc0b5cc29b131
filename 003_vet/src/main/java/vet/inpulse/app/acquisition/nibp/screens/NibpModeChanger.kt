/*
 * Returns a bound reference to changeNibpMode, letting screens switch NibpMode without holding the
 * view model.
 */
package vet.inpulse.app.acquisition.nibp.screens

import vet.inpulse.app.acquisition.nibp.viewModels.NibpAcquisitionViewModel
import vet.inpulse.app.shared.acquisition.data.NibpMode

fun nibpModeChanger(viewModel: NibpAcquisitionViewModel): (NibpMode) -> Unit {
    return viewModel::changeNibpMode
}
