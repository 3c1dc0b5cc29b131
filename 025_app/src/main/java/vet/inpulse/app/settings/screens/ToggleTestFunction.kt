/*
 * Wraps toggleTest as a callback that takes the AudioTestSection to toggle, bound to the given
 * view model.
 */
package vet.inpulse.app.settings.screens

import vet.inpulse.app.settings.viewModels.AudioSettingsViewModel
import vet.inpulse.app.settings.viewModels.AudioTestSection

@Suppress("FunctionName")
internal fun ToggleTestFunction(viewModel: AudioSettingsViewModel): (AudioTestSection) -> Unit =
    viewModel::toggleTest
