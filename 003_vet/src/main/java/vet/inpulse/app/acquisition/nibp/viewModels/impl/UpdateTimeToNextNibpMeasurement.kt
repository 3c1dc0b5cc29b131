/*
 * Overwrites the view model's timeToNextNibpMeasurement state with the given duration and ignores
 * its previous value.
 */
package vet.inpulse.app.acquisition.nibp.viewModels.impl

import kotlin.time.Duration
import kotlinx.coroutines.flow.update

private suspend fun NibpAcquisitionViewModelImpl.updateTimeToNextNibpMeasurement(
    duration: Duration
) = timeToNextNibpMeasurement.update {
    duration
}
