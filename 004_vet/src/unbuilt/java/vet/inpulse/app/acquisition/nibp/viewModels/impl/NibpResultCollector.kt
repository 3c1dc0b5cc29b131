package vet.inpulse.app.acquisition.nibp.viewModels.impl

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import vet.inpulse.core.acquisition.modules.NibpState
import vet.inpulse.core.models.record_data.NibpCalculatorOutput

/**
 * Collects calculator outputs; only a Success result is recorded and starts the
 * review-then-history timer held in timerJob.
 */
internal class NibpResultCollector(private val viewModel: NibpAcquisitionViewModelImpl, private val timerJob: Ref.ObjectRef<Job?>, private val scope: CoroutineScope): FlowCollector<NibpCalculatorOutput> {
    override suspend fun emit(result: NibpCalculatorOutput) {
        // True only while the output is Calculating, so any other result, including Success,
        // clears the flag.
        viewModel.isCalculatingNibpResult.update { result is NibpCalculatorOutput.Calculating }
        if (result is NibpCalculatorOutput.Success) {
            viewModel.addNibpMeasurement(result)
            // Cancels and waits for any earlier timer, so two timers never run together and its
            // switch to history comes before, not after, the switch to this result's review.
            timerJob.element?.cancelAndJoin()
            // Switches to the review chart only when the result carries an id.
            result.id?.let(viewModel::changeCurrentChartToReview)
            // Returns to the history chart once the delay ends or the timer is cancelled, unless a measurement is running
            timerJob.element = scope.launch {
                try {
                    delay(viewModel.durationShowingResultBeforeSwitchingToHistory)
                } finally {
                    if (viewModel.nibpState.value == NibpState.IDLE) {
                        viewModel.changeCurrentChartToHistory()
                    }
                }
            }
            viewModel.logger.i { "added new nibp ${result.measurementTime}" }
        }
    }
}
