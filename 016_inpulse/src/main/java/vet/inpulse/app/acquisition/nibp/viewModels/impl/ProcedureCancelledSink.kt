/*
 * For each cancellation event, sets the NIBP state to IDLE, resets the online chart's data, and
 * then switches the view model to the history chart, in that order.
 */
package vet.inpulse.app.acquisition.nibp.viewModels.impl

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

import vet.inpulse.app.shared.krafiks.WaveformData
import vet.inpulse.core.acquisition.modules.NibpState

internal class ProcedureCancelledSink(
    private val viewModel: NibpAcquisitionViewModelImpl,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        viewModel.nibpState.update { NibpState.IDLE }
        viewModel.onlineNibpChartData.value.data.reset()
        viewModel.changeCurrentChartToHistory()
    }
}
