/*
 * Collects the module's online state stream filtered to INFLATING and schedules the next
 * fixed-interval measurement on each one; invoke suspends for as long as that collection runs.
 */
package vet.inpulse.app.acquisition.nibp.viewModels.impl

import kotlinx.coroutines.CoroutineScope
import vet.inpulse.app.shared.acquisition.data.NibpMode
import vet.inpulse.core.acquisition.modules.NibpAcquisitionControllerModule

internal class NibpOnlineStateCollector(
    private val module: NibpAcquisitionControllerModule,
    private val viewModel: NibpAcquisitionViewModelImpl,
    private val mode: NibpMode
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Each INFLATING state that reaches the scheduler triggers one scheduling call.
        InflatingStateFlow(module.nibpOnlineStateStream)
            .collect(FixedIntervalScheduler(viewModel, mode))
    }
}
