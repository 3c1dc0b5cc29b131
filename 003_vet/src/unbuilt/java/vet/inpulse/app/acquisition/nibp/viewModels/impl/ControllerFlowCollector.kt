/*
 * Forwards each emitted controller to the view model's configureAcquisitionModule: a present
 * controller hands over its first NIBP module from inside launchWhileConnected, and null hands
 * over no module.
 */
package vet.inpulse.app.acquisition.nibp.viewModels.impl

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.core.acquisition.AcquisitionController
import vet.inpulse.core.acquisition.modules.NibpAcquisitionControllerModule

internal class ControllerFlowCollector(
    private val viewModel: NibpAcquisitionViewModelImpl,
    private val scope: CoroutineScope
) : FlowCollector<AcquisitionController?> {
    override suspend fun emit(controller: AcquisitionController?) {
        if (controller != null) {
            // The block's receiver is passed as the scope, so module setup runs in whatever scope
            // launchWhileConnected supplies.
            controller.launchWhileConnected {
                viewModel.configureAcquisitionModule(
                    this,
                    controller.modules
                        .filterIsInstance<NibpAcquisitionControllerModule>()
                        .firstOrNull()
                )
            }
        } else {
            viewModel.configureAcquisitionModule(scope, null)
        }
    }
}
