/*
 * Declares NIBP calculations: turning raw pressure and a deflation start index into oscillometry
 * data, finding pulse peaks in a slice of samples, scoring that data and producing result outputs.
 * Implementations supply the algorithm version and the sampling frequency. The companion holds
 * stateless helpers. The default calculateMeanSlope fills in the instance sampling rate and
 * default trims before delegating to the companion version.
 */
package vet.inpulse.core.models.model

import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import vet.inpulse.core.models.record_data.NibpCalculatorOutput
import vet.inpulse.core.models.record_data.NibpMeasurementScores
import vet.inpulse.core.models.record_data.NibpOscillometryData
import vet.inpulse.core.models.record_data.NibpPulseInfo
import vet.inpulse.core.models.utils.SignalProcessingAlgorithmVersion

interface NibpCalculator {
    val version: SignalProcessingAlgorithmVersion
    val samplingFrequency: Int

    fun calculatePulsePeaks(
        oscillometryData: FloatArray,
        offset: Int,
        length: Int
    ): NibpPulseInfo

    fun calculateResult(
        rawBloodPressure: List<Float>,
        startDeflationIndex: Int,
        timestamp: Long,
        customLeftTrim: Int? = null,
        customRightTrim: Int? = null,
    ): NibpCalculatorOutput

    fun calculateResult(
        data: NibpOscillometryData,
        timestamp: Long,
        customLeftTrim: Int? = null,
        customRightTrim: Int? = null,
    ) : NibpCalculatorOutput

    fun calculateMeanSlope(
        data: NibpOscillometryData,
        // percent of data which will be ignored on each edge of deflation
        ignorePercent: Float = 0.15f,
        customLeftTrim: Int? = null,
        customRightTrim: Int? = null
    ): Float {
        // Without custom trims, the whole deflation is used, from index 0 to the last index.
        return calculateMeanSlope(
            deflation = data.deflation,
            samplingFrequency = samplingFrequency.toFloat(),
            ignorePercent = ignorePercent,
            leftTrim = customLeftTrim ?: 0,
            rightTrim = customRightTrim ?: (data.deflation.size - 1)
        )
    }

    fun calculateScores(data: NibpOscillometryData, systolicOutOfBounds: Boolean? = null):
            NibpMeasurementScores

    fun calculateOscillometryData(rawBloodPressure: List<Float>, startDeflationIndex: Int):
            NibpOscillometryData

    companion object {
        fun calculateMeanSlope(
            deflation: FloatArray,
            samplingFrequency: Float,
            // percent of data which will be ignored on each edge of deflation
            ignorePercent: Float,
            leftTrim: Int,
            rightTrim: Int
        ): Float {
            // An out-of-range percent is clamped, so 1.5 becomes 0.99 and 0 becomes 0.01.
            val safeIgnorePercent = ignorePercent.coerceIn(0.01f, 0.99f)
            val deflationSize = rightTrim - leftTrim

            // Example: leftTrim 0, rightTrim 999 and percent 0.15 give first 149 and last 849. At
            // 100 Hz that is 700 samples, or 7 s, so the slope is (p[849] - p[149]) / 7. The slope
            // is negative while pressure falls. If both indices coincide, for example when
            // leftTrim equals rightTrim, the time span is 0 and the float division gives infinity
            // or NaN.
            val firstPercentIndex = (deflationSize * safeIgnorePercent).toInt()
            val lastPercentIndex = (deflationSize * (1f - safeIgnorePercent)).toInt()

            val pTop = deflation[leftTrim + firstPercentIndex]
            val pBottom = deflation[leftTrim + lastPercentIndex]
            val deltaP = pBottom - pTop

            val deltaTimeSamples = (lastPercentIndex - firstPercentIndex)
            val deltaTimeSeconds = deltaTimeSamples.toFloat() / samplingFrequency

            return deltaP / deltaTimeSeconds
        }

        /**
         * Divides the sample count by the rate, so 500 samples at 250.0 Hz give 2 seconds.
         */
        fun calculateDuration(samples: Int, samplingFrequency: Double): Duration {
            return (samples / samplingFrequency).toDuration(DurationUnit.SECONDS)
        }
    }
}
