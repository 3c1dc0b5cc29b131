/*
 * Waits a set delay after a result is shown, then switches the chart to history if that result is
 * still under review. If a measurement is not idle, it switches on the first IDLE state.
 */
package vet.inpulse.app.acquisition.nibp.viewModels.impl

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.take

import vet.inpulse.core.acquisition.modules.NibpState
import vet.inpulse.core.models.record_data.NibpCalculatorOutput

internal suspend fun scheduleHistorySwitch(
    nibp: NibpCalculatorOutput.Success,
    viewModel: NibpAcquisitionViewModelImpl,
) {
    val capturedId = nibp.id
    delay(viewModel.durationShowingResultBeforeSwitchingToHistory)
    // The id was captured before the delay, so a newer review cancels this switch. A null id
    // matches only a null review id.
    if (viewModel.currentReviewIdOrNull() != capturedId) return

    if (viewModel.nibpState.value == NibpState.IDLE) {
        viewModel.changeCurrentChartToHistory()
    } else {
        // wait until the measurement goes idle before switching
        NibpIdleStateFlow(viewModel.nibpState)
            .take(1)
            .collect(HistorySwitchCollector(viewModel, capturedId))
    }
}
