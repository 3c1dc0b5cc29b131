/*
 * Declares an ECG acquisition controller that also accepts utility frequency changes. It exposes a
 * fixed nominal sampling rate beside a measured rate stream, raw and filtered sample streams,
 * lead-off state, gap events and raw peak detections.
 */
package vet.inpulse.core.acquisition.modules

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

import vet.inpulse.miroza.core.device.data.EcgData
import vet.inpulse.miroza.core.device.data.EcgDataType
import vet.inpulse.miroza.core.device.data.EcgLeadOff
import vet.inpulse.miroza.core.protocol.message.EcgSamplingRate
import vet.inpulse.miroza.core.util.AcquisitionSampleGap
import vet.inpulse.shared.models.EcgLeadData

interface EcgAcquisitionControllerModule : AcquisitionControllerModule, UtilityFrequencyChangeable {
    val nominalSamplingRate: EcgSamplingRate
    val samplingRate: StateFlow<Float>
    val ecgDataType: EcgDataType
    val rawDataStream: Flow<EcgData>
    val filteredDataStream: Flow<EcgLeadData>
    val ecgLeadOffStream: StateFlow<EcgLeadOff>
    val ecgGapDetected: Flow<AcquisitionSampleGap>
    val rawPeakDetectionStream: Flow<Long>

    /**
     * Changing the pads suspends and returns a Result; the current pad state is read from
     * isPadsActive.
     */
    suspend fun setPadsActive(active: Boolean): Result<Boolean>

    val isPadsActive: StateFlow<Boolean>
    val lostSamples: StateFlow<Int>
}
