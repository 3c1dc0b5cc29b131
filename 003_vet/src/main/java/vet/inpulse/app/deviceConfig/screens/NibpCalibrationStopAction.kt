/*
 * Wraps stopCalibration in a no-argument function value for places expecting a () -> Unit action.
 */
package vet.inpulse.app.deviceConfig.screens

import vet.inpulse.app.deviceConfig.viewModels.NibpCalibrationConfigViewModel

private class NibpCalibrationStopAction(private val viewModel: NibpCalibrationConfigViewModel) :
    () -> Unit {
    override fun invoke() = viewModel.stopCalibration()
}
