/*
 * Exposes ECG and PPG rates as StateFlows, each always holding its latest timestamped reading.
 */
package vet.inpulse.core.acquisition.modules

import kotlinx.coroutines.flow.StateFlow

interface HrvAcquisitionControllerModule : AcquisitionControllerModule {
    val ecgCardiacFrequencyStream: StateFlow<BeatsPerMinute>
    val ppgPulseFrequencyStream: StateFlow<BeatsPerMinute>
}
