/*
 * Adapts a nullable text callback to the calibration view model, passing each pressure string
 * unchanged to updateNewPressure.
 */
package vet.inpulse.app.deviceConfig.screens

import vet.inpulse.app.deviceConfig.viewModels.NibpCalibrationConfigViewModel

private class NibpCalibrationNewPressureUpdate(private val viewModel: NibpCalibrationConfigViewModel) :
    (String?) -> Unit {
    override fun invoke(pressure: String?) = viewModel.updateNewPressure(pressure)
}
