/*
 * Adapts a non-null text callback, passing each duration string unchanged to the leak-test view
 * model's updateLeakTestDuration.
 */
package vet.inpulse.app.deviceConfig.screens

import vet.inpulse.app.deviceConfig.viewModels.NibpLeakTestConfigViewModel

private class NibpLeakTestDurationUpdate(private val viewModel: NibpLeakTestConfigViewModel) :
    (String) -> Unit {
    override fun invoke(duration: String) = viewModel.updateLeakTestDuration(duration)
}
