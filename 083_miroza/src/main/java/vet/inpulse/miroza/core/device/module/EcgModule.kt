/*
 * Contract for a module that streams ECG data and exposes its active data type, plus StateFlows
 * for sampling rate and lost samples.
 */
package vet.inpulse.miroza.core.device.module

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import vet.inpulse.miroza.core.device.data.EcgData
import vet.inpulse.miroza.core.device.data.EcgDataType

interface EcgModule : DeviceModule {
    /**
     * @return Flow of ECG data.
     */
    fun ecgStream(): Flow<EcgData>

    /**
     * return [EcgDataType] currently active.
     */
    val ecgDataType: EcgDataType

    val ecgSamplingRate: StateFlow<Float?>

    val ecgLostSamples: StateFlow<Int>
}
