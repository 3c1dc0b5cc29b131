/*
 * Wraps stopLeakTest in a no-argument function value for places expecting a () -> Unit action.
 */
package vet.inpulse.app.deviceConfig.screens

import vet.inpulse.app.deviceConfig.viewModels.NibpLeakTestConfigViewModel

private class NibpLeakTestStopAction(private val viewModel: NibpLeakTestConfigViewModel) :
    () -> Unit {
    override fun invoke() = viewModel.stopLeakTest()
}
