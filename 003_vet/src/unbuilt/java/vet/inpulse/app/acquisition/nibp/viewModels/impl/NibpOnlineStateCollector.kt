/*
 * Copies each online NIBP state into the view model's observable values. On the CONTROLLING state
 * it also resets the shared discard counter, clears and resizes the online chart buffer, and opens
 * the online chart.
 */
package vet.inpulse.app.acquisition.nibp.viewModels.impl

import kotlinx.atomicfu.AtomicInt
import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.core.acquisition.modules.NibpAcquisitionControllerModule
import vet.inpulse.core.acquisition.modules.NibpState

internal class NibpOnlineStateCollector(
    private val viewModel: NibpAcquisitionViewModelImpl,
    private val module: NibpAcquisitionControllerModule,
    private val counterDiscardFirstDataAfterControlling: AtomicInt,
) : FlowCollector<NibpState> {
    override suspend fun emit(status: NibpState) {
        viewModel.logger.v { "changing nibp ONLINE status to $status" }
        viewModel.nibpState.value = status
        // Any state other than IDLE counts as a procedure in progress.
        viewModel.isPerformingNibpProcedure.value = status != NibpState.IDLE
        val startedControlling = status == NibpState.CONTROLLING
        viewModel.isCurrentlyControlling.value = startedControlling
        if (startedControlling) {
            // set Chart max size
            val params = module.getNibpProcedureRequestParameters(module.species.value)
            val expectedTimeInSeconds =
                (viewModel.currentBloodPressure.value - params.finalCuffPressure) / params.slope
            // Set back to 0 on every CONTROLLING state, so the count starts over for each
            // measurement.
            counterDiscardFirstDataAfterControlling.value = 0
            viewModel.onlineNibpChartData.value.apply {
                // Clearing before resizing leaves no samples from an earlier measurement in the
                // buffer.
                data.reset()
                // The max size is the expected seconds times a tenth of the sample frequency. For
                // example, pressure 160, final cuff pressure 40 and slope 4 give 30 s, and a
                // frequency of 100 gives 30 × 10 = 300 points.
                data.setMaxSize((expectedTimeInSeconds * (module.sampleFrequency.toDouble() / 10)).toInt())
            }
            // open the online chart screen
            viewModel.openOnlineChart()
        }
    }
}
