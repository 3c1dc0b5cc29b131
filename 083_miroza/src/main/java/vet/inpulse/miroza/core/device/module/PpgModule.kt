/*
 * Declares the PPG side of a device module: a data stream, calibration driven by parameters under
 * a fixed control mode, reading and writing a PpgState, a diagnosis request, and StateFlows for
 * sampling rate and lost samples. Unlike the NIBP and temperature modules, it extends DeviceModule
 * rather than InitializableDeviceModule.
 */
package vet.inpulse.miroza.core.device.module

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import vet.inpulse.miroza.core.device.data.PpgCalibrationControlMode
import vet.inpulse.miroza.core.device.data.PpgCalibrationParameters
import vet.inpulse.miroza.core.device.data.PpgData
import vet.inpulse.miroza.core.device.data.PpgDiagnosis
import vet.inpulse.miroza.core.device.data.PpgState

interface PpgModule : DeviceModule {
    fun ppgStream(): Flow<PpgData>

    val ppgCalibrationControlMode: PpgCalibrationControlMode

    suspend fun calibratePpg(ppgCalibrationParameters: PpgCalibrationParameters): Result<Boolean>

    /**
     * Set and get exchange the same PpgState type, so a value read can be written back unchanged.
     */
    suspend fun setPpgParameters(ppgState: PpgState): Result<Boolean>

    suspend fun getPpgParameters(): Result<PpgState>

    suspend fun requestPpgDiagnosis(): Result<PpgDiagnosis>

    val ppgSamplingRate: StateFlow<Float>
    val ppgLostSamples: StateFlow<Int>
}
