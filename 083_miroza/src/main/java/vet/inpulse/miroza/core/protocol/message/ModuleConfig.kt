package vet.inpulse.miroza.core.protocol.message

/**
 * Base class to be extended to define a module or set of modules configuration.
 */
sealed class ModuleConfig(val type: Byte, val size: Byte) {
    /**
     * Configuration for ECG module.
     */
    data class Ecg(val samplingRate: EcgSamplingRate, val gain: EcgGain) : ModuleConfig(1, 2)

    /**
     * Configuration for PPG module.
     */
    data class Ppg(val samplingRate: PpgSamplingRate = PpgSamplingRate.Hz250) : ModuleConfig(2, 1)

    /**
     * Configuration for temperature module.
     */
    data class Temperature(val samplingRate: TempSamplingRate = TempSamplingRate.Hz1) : ModuleConfig(3, 1)
}
