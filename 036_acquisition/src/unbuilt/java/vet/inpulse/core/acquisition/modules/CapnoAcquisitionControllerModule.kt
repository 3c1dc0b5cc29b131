/*
 * Declares a CO2 monitoring controller with a live waveform stream and StateFlows for the etcO2,
 * inspired CO2 and respiration-rate readings. It also exposes connection and status state and a
 * nullable last-breath time. Its suspending commands start or stop streaming, zero the sensor and
 * clear the no-breaths flag.
 */
package vet.inpulse.core.acquisition.modules

import kotlin.time.Instant

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

import vet.inpulse.miroza.core.device.data.CapnoConnectionState
import vet.inpulse.miroza.core.protocol.capno.ZeroStatus

interface CapnoAcquisitionControllerModule : AcquisitionControllerModule {
    val capnoConnectionState: StateFlow<CapnoConnectionState>
    val state: StateFlow<CapnoState>
    val co2Waveform: Flow<Float>
    val etcO2: StateFlow<Int>
    val inspiredCO2: StateFlow<Int>
    val respirationRate: StateFlow<Int>
    val lastBreathDetected: StateFlow<Instant?>
    val lostSamples: StateFlow<Int>

    suspend fun startStream(): Unit
    suspend fun stopStream(): Unit
    suspend fun requestZero(): Result<ZeroStatus>
    suspend fun resetNoBreathsDetectedFlag(): Result<Boolean>
}
