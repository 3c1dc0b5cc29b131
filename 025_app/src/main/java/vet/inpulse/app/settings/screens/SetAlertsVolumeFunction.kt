/*
 * Turns the view model's alerts volume setter into a plain (Volume) -> Unit callback bound to that
 * instance.
 */
package vet.inpulse.app.settings.screens

import vet.inpulse.app.settings.viewModels.AudioSettingsViewModel
import vet.inpulse.app.shared.settings.data.Volume

@Suppress("FunctionName")
internal fun SetAlertsVolumeFunction(viewModel: AudioSettingsViewModel): (Volume) -> Unit =
    viewModel::setAlertsVolume
