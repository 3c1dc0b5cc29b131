/*
 * Adapts a non-null text callback, passing each target-pressure string unchanged to the leak-test
 * view model's updateLeakTestTargetPressure.
 */
package vet.inpulse.app.deviceConfig.screens

import vet.inpulse.app.deviceConfig.viewModels.NibpLeakTestConfigViewModel

private class NibpLeakTestTargetPressureUpdate(private val viewModel: NibpLeakTestConfigViewModel) :
    (String) -> Unit {
    override fun invoke(targetPressure: String) = viewModel.updateLeakTestTargetPressure(targetPressure)

}
