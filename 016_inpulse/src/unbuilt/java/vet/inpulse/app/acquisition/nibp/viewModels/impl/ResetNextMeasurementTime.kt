/*
 * Suspending lambda with a time-mark collector receiver that resets the view model's countdown to
 * the full duration; it never emits anything to that collector.
 */
package vet.inpulse.app.acquisition.nibp.viewModels.impl

import kotlin.time.ComparableTimeMark
import kotlin.time.Duration
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class ResetNextMeasurementTime(
    private val viewModel: NibpAcquisitionViewModelImpl,
    private val duration: Duration,
) : suspend FlowCollector<ComparableTimeMark>.() -> Unit {
    override suspend operator fun invoke(p1: FlowCollector<ComparableTimeMark>) {
        viewModel.timeToNextNibpMeasurement.update { duration }
    }
}
