/*
 * Suspends for as long as the module's online NIBP state stream keeps emitting, and passes every
 * state to one NibpOnlineStateCollector. The shared counter goes to that collector, which resets
 * it when controlling starts.
 */
package vet.inpulse.app.acquisition.nibp.viewModels.impl

import kotlinx.atomicfu.AtomicInt
import vet.inpulse.core.acquisition.modules.NibpAcquisitionControllerModule

internal class NibpOnlineStateCollectionLoop(
    private val module: NibpAcquisitionControllerModule,
    private val viewModel: NibpAcquisitionViewModelImpl,
    private val counterDiscardFirstDataAfterControlling: AtomicInt,
) {
    suspend operator fun invoke() {
        module.nibpOnlineStateStream
            .collect(
                NibpOnlineStateCollector(
                    viewModel = viewModel,
                    module = module,
                    counterDiscardFirstDataAfterControlling = counterDiscardFirstDataAfterControlling,
                )
            )
    }
}
