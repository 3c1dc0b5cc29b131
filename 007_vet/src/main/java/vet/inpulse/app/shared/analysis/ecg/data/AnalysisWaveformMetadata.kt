/*
 * Carries one waveform's sampling details plus where it sits and how it is decimated for charting.
 * The companion builds it from a stored V1 record. toWaveformMetadata converts back, keeping only
 * the sample count, frequency and start time.
 */
package vet.inpulse.app.shared.analysis.ecg.data

import vet.inpulse.core.models.model.WaveformMetadata
import kotlin.math.roundToInt

data class AnalysisWaveformMetadata(
    val waveformIndex: Int,
    val samplingFrequency: Float,
    val waveformSize: Int,
    val absoluteStartIndex: Int,
    val downSamplingFactor: Int,
    val downSampledStartIndex: Int,
    val startTime: Long?,
) {
    /**
     * Integer division truncates, so 1000 samples at factor 3 give 333, and the leftover samples
     * get no down-sampled slot.
     */
    val downSampledSize: Int = waveformSize / downSamplingFactor

    fun toWaveformMetadata(): WaveformMetadata = WaveformMetadata.V1(waveformSize, samplingFrequency, startTime)

    companion object {
        fun fromWaveformMetadata(
            waveformMetadata: WaveformMetadata,
            waveformIndex: Int,
            chartsSamplingFrequency: Float,
            absoluteStartIndex: Int,
            downSampledStartIndex: Int,
        ): AnalysisWaveformMetadata = when(waveformMetadata) {
            is WaveformMetadata.V1 -> {
                // Source rate divided by chart rate, rounded to the nearest integer with halves
                // going up: 500 Hz over 250 Hz gives 2, and 500 over 200 gives 2.5, which becomes
                // 3.
                val downSamplingFactor = (waveformMetadata.samplingFrequency / chartsSamplingFrequency).roundToInt()

                AnalysisWaveformMetadata(
                    waveformIndex = waveformIndex,
                    samplingFrequency = waveformMetadata.samplingFrequency,
                    waveformSize = waveformMetadata.numSamples,
                    absoluteStartIndex = absoluteStartIndex,
                    downSamplingFactor = downSamplingFactor,
                    downSampledStartIndex = downSampledStartIndex,
                    startTime = waveformMetadata.startTime
                )
            }
        }
    }
}
