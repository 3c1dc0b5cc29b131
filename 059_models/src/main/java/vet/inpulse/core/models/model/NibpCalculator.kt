package vet.inpulse.core.models.model

import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import vet.inpulse.core.models.record_data.NibpCalculatorOutput
import vet.inpulse.core.models.record_data.NibpMeasurementScores
import vet.inpulse.core.models.record_data.NibpOscillometryData
import vet.inpulse.core.models.record_data.NibpPulseInfo
import vet.inpulse.core.models.utils.SignalProcessingAlgorithmVersion

/**
 * Implementations are tied to one sample rate. Callers must feed data sampled at
 * samplingFrequency, or index and time conversions will be off.
 */
interface NibpCalculator {
    /**
     * Version of the calculator algorithm. If algorithm changes, version number should change accordingly.
     */
    val version: SignalProcessingAlgorithmVersion

    /**
     * Sampling frequency (samples per second) of the incoming signal data.
     */
    val samplingFrequency: Int

    /**
     * Calculate the measurement [NibpCalculatorOutput] from the raw blood pressure data.
     *
     * @param rawBloodPressure raw input signal of blood pressure data from the pump, unscaled and unsigned (with values starting from 0)
     * @param startDeflationIndex start index of the deflation in [rawBloodPressure]
     * @param timestamp epoch timestamp in milliseconds of the timestamp the recording has started for this data
     * @param customLeftTrim custom value to override the left trim offset
     * @param customRightTrim custom value to override the right trim offset
     *
     * @return [NibpCalculatorOutput] object with all details
     */
    public fun calculateResult(
        rawBloodPressure: List<Float>,
        startDeflationIndex: Int,
        timestamp: Long,
        customLeftTrim: Int? = null,
        customRightTrim: Int? = null,
    ): NibpCalculatorOutput


    /**
     * Calculate only the oscillometry data for the raw blood pressure data of the recording.
     * [rawBloodPressure] is the raw, unscaled signal starting from 0. [startDeflationIndex] is the index for the start of the deflation segment.
     *
     * @param rawBloodPressure raw input signal of blood pressure data from the pump, unscaled and unsigned (with values starting from 0)
     * @param startDeflationIndex index of the deflation start in [rawBloodPressure]
     *
     * @return [NibpOscillometryData] object with all details
     */
    public fun calculateOscillometryData(
        rawBloodPressure: List<Float>,
        startDeflationIndex: Int,
    ): NibpOscillometryData

    /**
     * Calculate the measurement [NibpCalculatorOutput] from the unscaled oscillometry data.
     *
     * @param data unscaled oscillometry data
     * @param timestamp epoch timestamp in milliseconds of the timestamp the recording has started for this data
     * @param customLeftTrim custom value to override the left trim offset
     * @param customRightTrim custom value to override the right trim offset
     *
     * @return [NibpCalculatorOutput] object with all details
     */
    public fun calculateResult(
        data: NibpOscillometryData,
        timestamp: Long,
        customLeftTrim: Int? = null,
        customRightTrim: Int? = null,
    ): NibpCalculatorOutput

    /**
     * Calculates the pulse peaks data for provided oscillometry segment.
     * [offset] is the index where the segment starts and [length] is the length of the segment.
     */
    fun calculatePulsePeaks(oscillometryData: FloatArray, offset: Int, length: Int): NibpPulseInfo

    /**
     * Calculates NIBP signal quality score from the oscillometry data.
     */
    fun calculateScores(data: NibpOscillometryData, systolicOutOfBounds: Boolean? = null): NibpMeasurementScores

    /**
     * These helpers are stateless, so callers can use them without a calculator instance.
     */
    public companion object {
        /**
         * Calculate the mean slope over the middle third of the provided linear data segment (i.e. oscillometry signal)
         */
        fun calculateMeanSlope(
            deflation: List<Float>,
            samplingFrequency: Float
        ): Float? {
            // If the signal cannot be trimmed, skip the slope calculation
            if (deflation.size <= samplingFrequency) {
                // With no more than one second of samples, the middle third is too short to give a
                // meaningful slope.
                return null
            }

            // Use only the central part of the signal
            val initialIndex = deflation.size / 3
            // For 300 samples this gives indices 100 to 199, covering the middle third of the
            // segment.
            val endIndex = initialIndex * 2 - 1
            // Only the two end points are used, so the result is a secant slope, not a fitted one.
            val initialPressure = deflation[initialIndex]
            val endPressure = deflation[endIndex]
            // This is negative while the cuff deflates, so the returned slope is usually below
            // zero.
            val deltaPressure = endPressure - initialPressure
            // The sample gap is converted to seconds. For example, 99 samples at 100 Hz is 0.99 s.
            val deltaTime = (endIndex - initialIndex) / samplingFrequency
            // The result is in signal units per second, e.g. -5 units over 0.99 s is about -5.05.
            return deltaPressure / deltaTime
        }

        /**
         * Calculate the [Duration] of the sub-section of raw blood pressure data (in samples).
         * This is calculated based on the length of the segment in samples and the sampling rate.
         */
        public fun calculateDuration(samples: Int, samplingFrequency: Double): Duration {
            // Floating-point division keeps fractional seconds. For example, 375 samples at 250 Hz
            // is 1.5 s.
            return (samples / samplingFrequency).toDuration(DurationUnit.SECONDS)
        }
    }
}
