/*
 * Wraps startLeakTest in a no-argument function value for places that expect a () -> Unit action.
 */
package vet.inpulse.app.deviceConfig.screens

import vet.inpulse.app.deviceConfig.viewModels.NibpLeakTestConfigViewModel

private class NibpLeakTestStartAction(private val viewModel: NibpLeakTestConfigViewModel) :
    () -> Unit {
    override fun invoke() = viewModel.startLeakTest()

}
