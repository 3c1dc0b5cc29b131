package vet.inpulse.miroza.core.device.module.hardware

/**
 * Interface for ADC calculations for ADS129x and ADS1293
 */
interface AdsCalculator {
    /**
     * Converts a raw ADC code to millivolts; voltageToAdc is its inverse.
     */
    fun adcToMilliVolts(adcDigitalValue: Int): Float

    fun voltageToAdc(voltageInMilliVolts: Float): Int
}
