/*
 * Reacts to a new NIBP mode by cancelling the job held in the shared subJob reference and then
 * setting up that mode in the view model. Manual mode stops any scheduled measurement. The
 * interval modes launch a background job in scope, store it in subJob so the next mode change can
 * cancel it, and reschedule the next measurement.
 */
package vet.inpulse.app.acquisition.nibp.viewModels.impl

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import vet.inpulse.app.shared.acquisition.data.NibpMode
import vet.inpulse.core.acquisition.modules.NibpAcquisitionControllerModule

/**
 * Called whenever a new mode is received.
 */
internal class NibpModeChangeHandler(
    private val subJob: Ref.ObjectRef<Job?>,
    private val viewModel: NibpAcquisitionViewModelImpl,
    private val scope: CoroutineScope,
    private val module: NibpAcquisitionControllerModule
) {

    suspend operator fun invoke(mode: NibpMode) {
        // Cancelling first stops the previous mode's job from running alongside the one started
        // for the new mode.
        subJob.element?.cancel()
        when (mode) {
            NibpMode.Manual -> {
                viewModel.nextScheduledMeasurementJob?.cancel()
                // Null clears the countdown shown for the next measurement, since manual mode
                // schedules none.
                viewModel.timeToNextNibpMeasurement.value = null
            }
            is NibpMode.FixedInterval -> {
                viewModel.logger.d { "scheduling next measurement in ${mode.interval}" }
                subJob.element = scope.launch {
                    viewModel.nibpScheduledMeasurement(mode)
                }
                viewModel.rescheduleNextMeasurementAndRequestProcedure(mode)
            }
            is NibpMode.SleepInterval -> {
                subJob.element = scope.launch {
                    // Sleep mode launches a collector of finished results here instead of
                    // nibpScheduledMeasurement.
                    NibpFinishedResultCollector(module, viewModel, mode)()
                }
                viewModel.rescheduleNextMeasurementAndRequestProcedure(mode)
            }
        }
    }

}
