/*
 * Wraps setMonitoringBand as a (Float, Float) -> Unit callback bound to the given view model.
 */
package vet.inpulse.app.settings.screens

import vet.inpulse.app.settings.viewModels.AudioSettingsViewModel

@Suppress("FunctionName")
internal fun SetMonitoringBandFunction(
    viewModel: AudioSettingsViewModel,
): (Float, Float) -> Unit = viewModel::setMonitoringBand
