/*
 * Handles each Unit emission as a request to start an NIBP procedure through the controller
 * module, but only while the view model's nibpState is IDLE. On success it resets the online chart
 * buffer and switches the chart; on failure it emits an error.
 */
package vet.inpulse.app.acquisition.nibp.viewModels.impl

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext
import vet.inpulse.app.AppDispatchers
import vet.inpulse.app.shared.acquisition.data.NibpAcquisitionError
import vet.inpulse.app.shared.krafiks.WaveformData
import vet.inpulse.core.acquisition.modules.NibpAcquisitionControllerModule
import vet.inpulse.core.acquisition.modules.NibpState
import vet.inpulse.shared.utils.isSuccessAndTrue

internal class RequestNibpProcedureCollector(
    private val viewModel: NibpAcquisitionViewModelImpl,
    private val module: NibpAcquisitionControllerModule,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        // Requests arriving in any non-IDLE state are logged and dropped, so no second procedure
        // is requested while one is under way.
        if (viewModel.nibpState.value != NibpState.IDLE) {
            viewModel.logger.d { "ignoring request nibp procedure, current state is ${viewModel.nibpState.value}" }
            return
        }

        // The module call runs on the IO dispatcher, and emit suspends until it finishes.
        withContext(AppDispatchers.io) {
            val result = module.requestNibpProcedure()
            // The online waveform buffer is cleared before switching to the online chart, so the
            // new procedure's plot starts empty.
            if (result.isSuccessAndTrue()) {
                (viewModel.onlineNibpChartData.value as WaveformData.Dynamic).data.reset()
                viewModel.changeCurrentChartToOnline()
            } else {
                viewModel.logger.d { "failed to request nibp procedure" }
                // Any result that is not isSuccessAndTrue is reported as
                // FailedToPerformNibpProcedure.
                viewModel.emitError(
                    NibpAcquisitionError.FailedToPerformNibpProcedure,
                )
            }
        }
    }
}
