/*
 * Declares the PPG controller contract on top of the base acquisition module, adding utility
 * frequency changes. Consumers observe raw device data, processed red/IR samples, SpO2, perfusion
 * index, peak timestamps and detected sample gaps. They can also start calibration and read or
 * write device parameters.
 */
package vet.inpulse.core.acquisition.modules

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import vet.inpulse.core.acquisition.modules.implementations.ppg.PpgStatus
import vet.inpulse.core.models.record_data.Spo2Sample
import vet.inpulse.miroza.core.device.data.PpgData
import vet.inpulse.miroza.core.device.data.PpgState
import vet.inpulse.miroza.core.util.AcquisitionSampleGap

interface PpgAcquisitionControllerModule : AcquisitionControllerModule, UtilityFrequencyChangeable {
    val samplingRate: StateFlow<Float>

    val rawDataStream: Flow<PpgData>

    val gapDetected: Flow<AcquisitionSampleGap>

    val ppgSampleStream: Flow<PpgAcquisitionData>

    val ppgStatusStream: StateFlow<PpgStatus>

    val rawSpo2Stream: Flow<Spo2Sample>

    val spo2Stream: StateFlow<Float>

    val perfusionIndexStream: StateFlow<Float>

    /**
     * Peak timestamps; null when peak detection was reset.
     */
    val rawPeakDetectionStream: Flow<Long?>
    val supportCalibration: Boolean
    /**
     * (min, max) of the infrared signal, or null while the range is not known.
     */
    val ppgStreamLimits: StateFlow<Pair<Float, Float>?>

    fun startPpgCalibration()

    /**
     * Both parameter calls suspend and wrap their outcome in Result, whose success value may
     * itself be null.
     */
    suspend fun setPpgParameters(state: PpgState): Result<Boolean?>

    suspend fun getPpgParameters(): Result<PpgState?>

    val lostSamples: StateFlow<Int?>
}
