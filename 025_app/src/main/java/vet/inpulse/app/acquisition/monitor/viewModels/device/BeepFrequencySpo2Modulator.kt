/*
 * Maps an SpO2 percentage linearly to a beep frequency, clamped between the 80% and 100% endpoint
 * frequencies.
 */
package vet.inpulse.app.acquisition.monitor.viewModels.device

class BeepFrequencySpo2Modulator(
    private val freqAt80: Double = 600.0,
    private val freqAt100: Double = 1000.0
) {
    private val slope: Double = (freqAt100 - freqAt80) / (100 - 80)
    /**
     * Puts freqAt80 at 80%; with the defaults, intercept is -1000 and slope 20, so 90% gives 800.
     */
    private val intercept: Double = 5 * freqAt80 - 4 * freqAt100

    fun calculateBeepFrequency(spo2: Float = 90.0F): Double {
        // Linear function: y = m*x + b
        return (slope * spo2 + intercept).coerceIn(freqAt80, freqAt100)
    }
}
