/*
 * Every new requested procedure from the view model schedules the next measurement after the
 * fixed-interval mode's interval; collecting suspends until that flow ends.
 */
package vet.inpulse.app.acquisition.nibp.viewModels.impl

import kotlinx.coroutines.CoroutineScope
import vet.inpulse.app.shared.acquisition.data.NibpMode

internal class FixedIntervalWatcher(
    private val viewModel: NibpAcquisitionViewModelImpl,
    private val mode: NibpMode
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        viewModel.newRequestedProcedures
            .collect {
                viewModel.scheduleNextMeasurement((mode as NibpMode.FixedInterval).interval)
            }
    }
}
