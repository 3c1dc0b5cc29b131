/*
 * Maps an SpO2 value linearly to a beep frequency, clamped to the range 600 to 1000.
 */
package vet.inpulse.app.acquisition.monitor.viewModels.device

import kotlin.ranges.coerceIn

class BeepFrequencySpo2Modulator {

    private val freq100 = 1000.0
    private val freq80 = 600.0

    // Linear mapping: SpO2 80% -> freq80, SpO2 100% -> freq100
    private val slope = (freq100 - freq80) / 20
    /**
     * With slope 20 and intercept -1000, 80 gives 600 and 100 gives 1000; the default of 90 yields
     * 800.
     */
    private val intercept = 5 * freq80 - 4 * freq100

    fun calculateBeepFrequency(spo2: Float = 90.0f): Double {
        val frequency = (slope * spo2) + intercept
        return frequency.coerceIn(freq80, freq100)
    }
}
