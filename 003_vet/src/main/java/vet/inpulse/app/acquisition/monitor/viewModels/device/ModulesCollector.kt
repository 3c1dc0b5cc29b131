/*
 * Collects acquisition controller updates and reconfigures the view model's modules on each
 * emission, in the scope fixed at construction.
 */
package vet.inpulse.app.acquisition.monitor.viewModels.device

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.core.acquisition.AcquisitionController

private class ModulesCollector(
  private val model: MonitorAcquisitionDeviceViewModel,
  private val scope: CoroutineScope
) : FlowCollector<AcquisitionController?> {
  override suspend fun emit(value: AcquisitionController?) {
    // A null controller configures an empty module list.
    model.configureModules(scope, value?.modules ?: emptyList())
  }
}
