/*
 * Contract for adaptive thresholds: raised at peaks, decayed between them, retimed by intervals.
 */
package vet.inpulse.core.signalprocessing.ecg.online_detector

internal interface ThresholdCalculator {

    val currentThreshold: Float
    fun updatePeaksInterval(hrvInSamples: Float)
    fun setNewThreshold(peakValue: Float)

    fun decayThreshold()
}
