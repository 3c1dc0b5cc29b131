/*
 * Declares the NIBP features of an initializable device module: a data stream, a stream of
 * cancellation events pushed by the device, suspend commands to request or cancel a procedure and
 * to run calibration, and a lost-sample counter as a StateFlow. Every command returns its outcome
 * wrapped in Result.
 */
package vet.inpulse.miroza.core.device.module

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import vet.inpulse.miroza.core.device.data.NibpData
import vet.inpulse.shared.models.NibpProcedureRequest

interface NibpModule : InitializableDeviceModule {
    fun nibpStream(): Flow<NibpData>

    /** Cancellation events pushed by the device. */
    fun nibpCancellationEventsFromDevice(): Flow<Unit>

    suspend fun requestNibpProcedure(nibpProcedureRequest: NibpProcedureRequest): Result<Boolean>

    suspend fun cancelNibpProcedure(): Result<Boolean>

    suspend fun startNibpCalibration(): Result<Boolean>

    suspend fun stopNibpCalibration(): Result<Boolean>

    /**
     * The calibration pressure is passed as a 16-bit Short.
     */
    suspend fun setNibpCalibrationPressure(pressure: Short): Result<Boolean>

    suspend fun setNibpCalibrationGain(calibrationGain: Float): Result<Boolean>

    suspend fun getNibpCalibrationGain(): Result<Float>

    val nibpLostSamples: StateFlow<Int>
}
