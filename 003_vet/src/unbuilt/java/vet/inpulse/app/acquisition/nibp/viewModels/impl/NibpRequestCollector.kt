/*
 * Turns each request signal into an NIBP procedure request on the module, skips it while a
 * procedure is already running, and reports FailedToPerformNibpProcedure to the view model when
 * the request does not succeed with true.
 */
package vet.inpulse.app.acquisition.nibp.viewModels.impl

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext
import vet.inpulse.app.AppDispatchers
import vet.inpulse.app.shared.acquisition.data.NibpAcquisitionError
import vet.inpulse.core.acquisition.modules.NibpAcquisitionControllerModule
import vet.inpulse.shared.utils.isSuccessAndTrue

internal class NibpRequestCollector(
    private val viewModel: NibpAcquisitionViewModelImpl,
    private val module: NibpAcquisitionControllerModule
) : FlowCollector<Unit> {
    override suspend fun emit(signal: Unit) {
        if (viewModel.isPerformingNibpProcedure().value) {
            return
        }
        viewModel.logger.d { "requesting nibp procedure, not currently acquiring" }
        // The module request and any error report run on the IO dispatcher, and emit suspends
        // until both finish.
        withContext(AppDispatchers.io) {
            val result = module.requestNibpProcedure()
            if (result.isSuccessAndTrue()) {
                return@withContext
            }
            viewModel.logger.d { "failed to request nibp procedure" }
            viewModel.emitError(NibpAcquisitionError.FailedToPerformNibpProcedure)
        }
    }
}
