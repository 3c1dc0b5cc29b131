/*
 * Adapts a nullable text callback to the calibration view model, passing each gain string
 * unchanged to updateNewGain.
 */
package vet.inpulse.app.deviceConfig.screens

import vet.inpulse.app.deviceConfig.viewModels.NibpCalibrationConfigViewModel

private class NibpCalibrationNewGainUpdate(private val viewModel: NibpCalibrationConfigViewModel) :
    (String?) -> Unit {
    override fun invoke(gain: String?) = viewModel.updateNewGain(gain)
}
