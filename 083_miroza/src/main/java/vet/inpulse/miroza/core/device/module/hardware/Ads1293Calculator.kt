/*
 * Converts between ADS1293 ADC codes and millivolts with an offset mapping. A code at half of
 * ADC_MAX is 0 mV, and the span scales by 2·vRef/3.5. The two methods invert each other using the
 * precomputed term and its reciprocal.
 */
package vet.inpulse.miroza.core.device.module.hardware

import kotlin.math.roundToInt

class Ads1293Calculator(
    vRef: Float,
    val gain: Int,
) : AdsCalculator {
    companion object {
        const val ADC_MAX = 1.5925248E7
    }

    private val vRefTerm = 2 * vRef / 3.5
    private val vRefTermInv = 3.5 / (2 * vRef)

    override fun adcToMilliVolts(adcDigitalValue: Int): Float {
        // Extract only the lower 24 bits to get an unsigned value
        val adcUnsigned = adcDigitalValue and 0xFFFFFF
        val adcIntermediate = adcUnsigned / ADC_MAX - 0.5
        return (adcIntermediate * vRefTerm).toFloat() * 1000
    }

    override fun voltageToAdc(voltageInMilliVolts: Float): Int {
        // Convert millivolts to volts for calculation
        val voltageInVolts = voltageInMilliVolts / 1000
        val voltageIntermediate = vRefTermInv * voltageInVolts + 0.5
        // For example, 0 mV gives 0.5 × 15925248 = 7962624.
        return (voltageIntermediate * ADC_MAX).roundToInt()
    }
}
