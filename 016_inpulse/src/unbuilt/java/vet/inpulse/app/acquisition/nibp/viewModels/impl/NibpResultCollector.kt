/*
 * Tracks whether a calculation is running. On success it records the measurement, opens it for
 * review and restarts the timer that later switches the chart to history.
 */
package vet.inpulse.app.acquisition.nibp.viewModels.impl

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

import kotlin.jvm.internal.Ref

import vet.inpulse.core.models.record_data.NibpCalculatorOutput

internal class NibpResultCollector(
    private val viewModel: NibpAcquisitionViewModelImpl,
    private val timerJob: Ref.ObjectRef<Job?>,
    private val scope: CoroutineScope,
) : FlowCollector<NibpCalculatorOutput> {
    override suspend fun emit(value: NibpCalculatorOutput) {
        // Any output that is not Calculating, whether success or failure, clears the flag.
        viewModel.isCalculatingNibpResult.update { value is NibpCalculatorOutput.Calculating }

        if (value is NibpCalculatorOutput.Success) {
            viewModel.addNibpMeasurement(value)
            viewModel.lastFinishedResultId = value.id

            value.id?.let { viewModel.changeCurrentChartToReview(it) }

            // Cancels the previous timer and waits for it to finish before starting a new one, so
            // an older result cannot switch the chart over this one.
            timerJob.element?.cancelAndJoin()
            timerJob.element = scope.launch {
                scheduleHistorySwitch(value, viewModel)
            }

            viewModel.logger.i { "added new nibp ${value.measurementTime}" }
        }
    }
}
