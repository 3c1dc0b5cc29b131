/*
 * Pairs the module's stream limits with its PPG samples through combineAndCollect. Each pair goes
 * to a Combiner that writes the view model's PPG box value.
 */
package vet.inpulse.app.acquisition.monitor.viewModels.device

import vet.inpulse.app.shared.utils.combineAndCollect
import vet.inpulse.core.acquisition.modules.PpgAcquisitionControllerModule

internal class MonitorAcquisitionDeviceViewModelConfigurePpg7(
    private val ppgModule: PpgAcquisitionControllerModule,
    private val model: MonitorAcquisitionDeviceViewModel
) {
    suspend operator fun invoke() {
        ppgModule.ppgStreamLimits.combineAndCollect(
            ppgModule.ppgSampleStream,
            MonitorAcquisitionDeviceViewModelConfigurePpg7Combiner(model = model)::invoke
        )
    }
}
