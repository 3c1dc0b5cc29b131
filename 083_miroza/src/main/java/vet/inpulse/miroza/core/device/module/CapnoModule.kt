/*
 * Contract for an initializable capnography module. It offers streams for connection state, CO2
 * waveform and unit, and suspend requests that read or change sensor settings, start or stop
 * acquisition, or zero the sensor. StateFlows report the sensor's current flags, and every request
 * wraps its outcome in a Result.
 */
package vet.inpulse.miroza.core.device.module

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import vet.inpulse.miroza.core.device.data.CapnoConnectionState
import vet.inpulse.miroza.core.protocol.capno.AvailableCapabilities
import vet.inpulse.miroza.core.protocol.capno.BalanceGas
import vet.inpulse.miroza.core.protocol.capno.CO2Unit
import vet.inpulse.miroza.core.protocol.capno.CO2Waveform
import vet.inpulse.miroza.core.protocol.capno.RevisionFormat
import vet.inpulse.miroza.core.protocol.capno.SensorSetting
import vet.inpulse.miroza.core.protocol.capno.SoftwareRevision
import vet.inpulse.miroza.core.protocol.capno.ZeroStatus

interface CapnoModule : InitializableDeviceModule {
    fun capnoConnectionState(): Flow<CapnoConnectionState>

    fun capnoCo2Waveform(): Flow<CO2Waveform>

    fun co2Unit(): Flow<CO2Unit?>

    suspend fun capnoGetAvailableCapabilities(): Result<AvailableCapabilities>

    suspend fun capnoGetSoftwareRevision(revisionFormat: RevisionFormat): Result<SoftwareRevision>

    suspend fun capnoGetSensorSetting(setting: SensorSetting): Result<SensorSetting>

    suspend fun capnoSetSensorSetting(setting: SensorSetting): Result<SensorSetting>

    suspend fun capnoStartAcquisition(): Result<Boolean>

    suspend fun capnoStopAcquisition(): Result<Boolean>

    suspend fun capnoRequestZero(): Result<ZeroStatus>

    /**
     * Defaults to 760 mmHg, the standard sea-level atmospheric pressure, when no value is passed.
     */
    suspend fun capnoSetPressureCompensation(barometricPressureMmhg: Int = 760): Result<SensorSetting.BarometricPressure>

    /**
     * With no arguments this sends 16 percent oxygen, ambient balance gas and an anesthetic agent
     * level of 0.0.
     */
    suspend fun capnoSetGasCompensations(
        percentO2: Int = 16,
        balanceGas: BalanceGas = BalanceGas.Ambient,
        anestheticAgent: Double = 0.0,
    ): Result<SensorSetting.GasCompensations>

    suspend fun capnoResetNoBreathsDetectedFlag(): Result<Boolean>

    val capnoLostSamples: StateFlow<Int>

    /**
     * These Boolean? flags can hold null as a third value besides true and false.
     */
    val capnoIsStreaming: StateFlow<Boolean?>

    val capnoIsWarmingUp: StateFlow<Boolean?>

    val capnoIsZeroing: StateFlow<Boolean?>

    val capnoBreathsDetected: StateFlow<Boolean?>

    val capnoNoBreathsDetected: StateFlow<Boolean?>
}
