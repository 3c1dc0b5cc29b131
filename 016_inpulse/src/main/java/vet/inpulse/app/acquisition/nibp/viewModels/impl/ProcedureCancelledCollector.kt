/*
 * Collects the module's procedure-cancelled events into a ProcedureCancelledSink for the view
 * model. It suspends until that flow ends or the caller is cancelled.
 */
package vet.inpulse.app.acquisition.nibp.viewModels.impl

import vet.inpulse.core.acquisition.modules.NibpAcquisitionControllerModule

internal class ProcedureCancelledCollector(
    private val module: NibpAcquisitionControllerModule,
    private val viewModel: NibpAcquisitionViewModelImpl,
) {
    suspend fun run() {
        module.onProcedureCancelled
            .collect(ProcedureCancelledSink(viewModel = viewModel))
    }
}
