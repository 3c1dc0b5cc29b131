/*
 * Reacts to each acquisition controller emission: a present controller gets its modules configured
 * while connected, and null clears the view model's acquisition modules.
 */
package vet.inpulse.app.acquisition.ecg.viewModels.device

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

import vet.inpulse.core.acquisition.AcquisitionController

internal class AcquisitionControllerCollector(
    private val viewModel: EcgAcquisitionDeviceViewModel,
    private val scope: CoroutineScope
) : FlowCollector<AcquisitionController?> {
    override suspend fun emit(controller: AcquisitionController?) {
        if (controller != null) {
            controller.launchWhileConnected {
                // `this` is the block's receiver, handed to configure as its scope.
                ModulesConfigurer(viewModel).configure(this, controller)
            }
        } else {
            viewModel.resetAcquisitionModules(scope)
        }
    }
}
