/*
 * Defines what a capnography acquisition controller exposes: connection state, device status,
 * waveform samples and derived CO2 readings as observable flows, plus suspend commands to start or
 * stop streaming and to request zeroing.
 */
package vet.inpulse.core.acquisition.modules

import kotlin.Result
import kotlin.time.Instant

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

import vet.inpulse.miroza.core.device.data.CapnoConnectionState
import vet.inpulse.miroza.core.protocol.capno.ZeroStatus

interface CapnoAcquisitionControllerModule : AcquisitionControllerModule {
    val capnoConnectionState: StateFlow<CapnoConnectionState>
    val state: StateFlow<CapnoState?>

    val co2Waveform: Flow<Float>
    val etcO2: StateFlow<Int?>
    val inspiredCO2: StateFlow<Int?>
    val respirationRate: StateFlow<Int?>

    val lastBreathDetected: StateFlow<Instant?>
    val lostSamples: StateFlow<Int?>

    suspend fun startStream()
    suspend fun stopStream()
    /**
     * Reports the zeroing outcome as a Result rather than by throwing.
     */
    suspend fun requestZero(): Result<ZeroStatus>
}
