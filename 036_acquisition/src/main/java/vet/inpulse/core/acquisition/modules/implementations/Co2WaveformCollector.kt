/*
 * Receives paired connection states and CO2 waveform samples and writes them into the acquisition
 * module's shared flows. While disconnected, it clears the derived readings to null. While
 * connected, it forwards each waveform's data and updates the one reading its parameter carries.
 */
package vet.inpulse.core.acquisition.modules.implementations

import kotlin.math.roundToInt

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

import vet.inpulse.miroza.core.device.data.CapnoConnectionState
import vet.inpulse.miroza.core.protocol.capno.BreathDetected
import vet.inpulse.miroza.core.protocol.capno.CO2Waveform
import vet.inpulse.miroza.core.protocol.capno.ETCO2
import vet.inpulse.miroza.core.protocol.capno.InspiredCO2
import vet.inpulse.miroza.core.protocol.capno.RespirationRate

internal class Co2WaveformCollector(
    private val module: CapnoAcquisitionControllerModuleImpl
) : FlowCollector<Pair<CapnoConnectionState, CO2Waveform>> {
    override suspend fun emit(value: Pair<CapnoConnectionState, CO2Waveform>) {
        val (state, waveform) = value
        // A disconnection clears every reading so stale values are not shown, and no waveform data
        // is emitted in this case.
        if (state.isConnected.not()) {
            module._etco2.update { null }
            module._insipiredCo2.update { null }
            module._respirationRate.update { null }
            module._lastBreathDetected.update { null }
        }
        else {
            module._co2Waveform.emit(waveform.data)

            when (val param = waveform.parameters) {
                BreathDetected -> {
                    // Stores the clock time of the latest breath, not a count.
                    module._lastBreathDetected.update { module.clock.now() }
                }
                is ETCO2 -> {
                    // The raw value is divided by 10 and rounded: 385 becomes 38.5, and roundToInt
                    // turns that into 39.
                    module._etco2.value = (param.value / 10f).roundToInt()
                }
                is InspiredCO2 -> {
                    module._insipiredCo2.value = (param.value / 10f).roundToInt()
                }
                is RespirationRate -> {
                    module._respirationRate.value = param.rate.roundToInt()
                }
                else -> {
                    // NOP
                }
            }
        }
    }
}
