/*
 * Converts between signed ADS129x codes and millivolts linearly. One code step is vRef/(2^23−1)
 * volts, divided by gain.
 */
package vet.inpulse.miroza.core.device.module.hardware

import kotlin.math.pow
import kotlin.math.roundToInt

class Ads129xCalculator(
    vRef: Float,
    val gain: Int,
) : AdsCalculator {
    private val adsScale: Double
    private val adsScaleInv: Double
    private val gainInv: Double

    init {
        adsScale = vRef / (2.0.pow(23.0) - 1)
        adsScaleInv = 1 / adsScale
        gainInv = 1.0 / gain
    }

    /**
     * With vRef 2.4 and gain 6, code 8388607 gives 2.4 V × 1000 / 6 = 400 mV.
     */
    override fun adcToMilliVolts(adcDigitalValue: Int): Float = (adcDigitalValue * adsScale * 1000 * gainInv).toFloat()

    /**
     * Inverts the mapping above, rounding to the nearest code.
     */
    override fun voltageToAdc(voltageInMilliVolts: Float): Int = (voltageInMilliVolts * adsScaleInv * 0.001 * gain).roundToInt()
}
