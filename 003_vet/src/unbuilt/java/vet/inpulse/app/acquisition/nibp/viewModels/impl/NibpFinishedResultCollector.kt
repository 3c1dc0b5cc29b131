/*
 * Collects the module's NIBP result stream until cancelled, lets through only finished results,
 * and hands each one to an NibpResultCollector built for the given view model and mode.
 */
package vet.inpulse.app.acquisition.nibp.viewModels.impl

import vet.inpulse.app.shared.acquisition.data.NibpMode
import vet.inpulse.core.acquisition.modules.NibpAcquisitionControllerModule

internal class NibpFinishedResultCollector(
    private val module: NibpAcquisitionControllerModule,
    private val viewModel: NibpAcquisitionViewModelImpl,
    private val mode: NibpMode,
) {
    suspend operator fun invoke() {
        NibpFinishedResultFlow(module.nibpResultStream)
            .collect(NibpResultCollector(viewModel, mode))
    }
}
