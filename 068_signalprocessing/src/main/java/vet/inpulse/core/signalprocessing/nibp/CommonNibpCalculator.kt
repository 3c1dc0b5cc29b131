/*
 * Turns a raw cuff pressure recording into systolic, mean and diastolic indices, crop bounds,
 * pulse rate and quality scores. calculateOscillometryData cuts the recording at the deflation
 * start. It derives a smoothed deflation curve and a band-filtered oscillation curve of the same
 * length, then has the subclass fill the envelopes in place. calculateResult locates the mean
 * index first, derives systolic from it and diastolic from both, chooses crop bounds, and reports
 * indices relative to the left crop. Any exception in either phase becomes a Failed output instead
 * of propagating.
 */
package vet.inpulse.core.signalprocessing.nibp

import kotlin.uuid.Uuid
import vet.inpulse.core.models.model.NibpCalculator
import vet.inpulse.core.models.record_data.BloodPressureIndex
import vet.inpulse.core.models.record_data.BloodPressureIndexes
import vet.inpulse.core.models.record_data.NibpCalculatorOutput
import vet.inpulse.core.models.record_data.NibpMeasurementScores
import vet.inpulse.core.models.record_data.NibpOscillometryData
import vet.inpulse.core.models.record_data.NibpPulseInfo
import vet.inpulse.core.models.record_data.withNormalizedEnvelope
import vet.inpulse.core.signalprocessing.math_utils.filtFiltSignal
import vet.inpulse.core.signalprocessing.math_utils.lowPassSignal
import vet.inpulse.core.signalprocessing.nibp.internal.KsCalculator
import vet.inpulse.core.signalprocessing.nibp.internal.NibpMeasurementScoreCalculator
import vet.inpulse.core.signalprocessing.nibp.internal.NibpTheoreticalScoreCalculator
import vet.inpulse.core.signalprocessing.nibp.internal.SimpleNibpPulseCalculator
import vet.inpulse.core.signalprocessing.nibp.internal.TheoreticalScoreCalculatorResult
import vet.inpulse.shared.utils.collections.fromIndex
import vet.inpulse.sigproc.filters.IIR
import vet.inpulse.sigproc.filters.IIR_TYPE
import vet.inpulse.sigproc.filters.SimpleFilter

internal abstract class CommonNibpCalculator(
    override val samplingFrequency: Int,
) : NibpCalculator {
    /**
     * Supplies the factor that scales the envelope value at the mean index into the systolic
     * threshold, chosen from the mean deflation pressure.
     */
    protected val ksCalculator = KsCalculator(60f to 0.6f, 120f to 0.45f)
    /**
     * Pressure margins for automatic cropping: the left crop sits where deflation is still this
     * much above systolic, the right crop this much below diastolic.
     */
    protected val leftTrimThreshold = 50
    protected val rightTrimThreshold = 40
    /**
     * Systolic is searched only where deflation lies between mean + 8 and mean + 40, e.g. 88 to
     * 120 for a mean of 80.
     */
    private val maximumDifferenceBetweenMeanAndSystolicPressures = 40
    private val minimumDifferenceBetweenMeanAndSystolicPressures = 8


    private val theoreticalScoreCalculator =
        NibpTheoreticalScoreCalculator(samplingFrequency)
    /**
     * These two calculators are shared by calculateResult and the delegating overrides below.
     */
    val scoreCalculator =
        NibpMeasurementScoreCalculator(samplingFrequency)
    val pulseCalculator =
        SimpleNibpPulseCalculator(samplingFrequency)

    /**
     * Implementations must fill the envelope arrays of the receiver in place; they arrive
     * zero-filled from calculateOscillometryData.
     */
    abstract fun NibpOscillometryData.calculateEnvelopes()

    override fun calculateOscillometryData(
        rawBloodPressure: List<Float>,
        startDeflationIndex: Int,
    ): NibpOscillometryData {
        // Every derived array has the cropped length, so one index addresses the same instant in
        // deflation, oscillometry and envelopes.
        val cropped = rawBloodPressure.fromIndex(startDeflationIndex).toFloatArray()
        val deflation = FloatArray(cropped.size)
        val oscilometry = FloatArray(cropped.size)
        val envelope = FloatArray(cropped.size)
        val shortEnvelope = FloatArray(cropped.size)

        calculateDeflationCurve(cropped, deflation)
        calculateOscilometricCurve(cropped, oscilometry)

        val data = NibpOscillometryData(
            rawBloodPressure,
            startDeflationIndex,
            deflation,
            oscilometry,
            shortEnvelope,
            envelope,
        )

        data.calculateEnvelopes()

        return data
    }

    override fun calculateResult(
        rawBloodPressure: List<Float>,
        startDeflationIndex: Int,
        timestamp: Long,
        customLeftTrim: Int?,
        customRightTrim: Int?,
    ): NibpCalculatorOutput {
        return try {
            val data = calculateOscillometryData(rawBloodPressure, startDeflationIndex)
            calculateResult(data, timestamp, customLeftTrim, customRightTrim)
        } catch (e: Exception) {
            NibpCalculatorOutput.Failed(timestamp, e)
        }
    }

    override fun calculateResult(
        data: NibpOscillometryData,
        timestamp: Long,
        customLeftTrim: Int?,
        customRightTrim: Int?,
    ): NibpCalculatorOutput {
        return try {

            // Mean must come first because the systolic and diastolic searches are anchored on it.
            val indexMeanPressure = calculateMeanIndex(data, customLeftTrim, customRightTrim)

            val (indexSystolicPressure, systolicOutOfBounds) = calculateSystolicIndex(data, indexMeanPressure)
            val indexDiastolicPressure = calculateDiastolicIndex(data, indexSystolicPressure, indexMeanPressure)
            // Custom trims replace the computed crops and also restrict the mean search window.
            val indexLeftCrop = customLeftTrim ?: findLeftCrop(data, indexSystolicPressure)
            val indexRightCrop = customRightTrim ?: findRightCrop(data, indexDiastolicPressure)

            val scores = scoreCalculator.calculateScores(data, systolicOutOfBounds)

            // Pulse is counted only inside the crop, e.g. left 100 and right 900 give 800 samples.
            val cropLengthPulse = indexRightCrop - indexLeftCrop
            val pulse = pulseCalculator.calculatePulsePeaks(
                data.oscillometry,
                indexLeftCrop,
                cropLengthPulse
            ).pulsePerMinute(samplingFrequency)

            // Indices are shifted to the cropped lists, e.g. systolic 350 with left crop 100
            // becomes 250.
            val pressureIndices = BloodPressureIndexes(
                BloodPressureIndex.Systolic(indexSystolicPressure - indexLeftCrop),
                BloodPressureIndex.Mean(indexMeanPressure - indexLeftCrop),
                BloodPressureIndex.Diastolic(indexDiastolicPressure - indexLeftCrop),
            )

            // subList excludes its end, so the sample at indexRightCrop is not in the returned
            // curves.
            val result = NibpCalculatorOutput.Success(
                Uuid.random(),
                timestamp,
                data.rawBloodPressure,
                data.startDeflationIndex,
                data.deflation.asList().subList(indexLeftCrop, indexRightCrop),
                data.oscillometry.asList().subList(indexLeftCrop, indexRightCrop),
                data.envelope.asList().subList(indexLeftCrop, indexRightCrop),
                pressureIndices,
                pressureIndices,
                indexLeftCrop,
                indexRightCrop,
                pulse,
                null,
                null,
                version.rawVersion,
                scores,
            ).withNormalizedEnvelope()

            result
        } catch (e: Exception) {
            NibpCalculatorOutput.Failed(timestamp, e)
        }
    }

    override fun calculatePulsePeaks(
        oscillometryData: FloatArray,
        offset: Int,
        length: Int,
    ): NibpPulseInfo {
        return pulseCalculator.calculatePulsePeaks(
            oscillometryData,
            offset,
            length,
        )
    }

    override fun calculateScores(
        data: NibpOscillometryData,
        systolicOutOfBounds: Boolean?,
    ): NibpMeasurementScores = scoreCalculator.calculateScores(data, systolicOutOfBounds)

    // The mean pressure is at the envelope maximum within one second around the best correlation peak
    private fun calculateMeanIndex(
        data: NibpOscillometryData,
        customLeftTrim: Int?,
        customRightTrim: Int?,
    ): Int {
        // Without custom trims the score search covers the whole deflation curve.
        val leftOffset = customLeftTrim ?: 0
        val rightOffset = customRightTrim ?: data.deflation.lastIndex
        val result = theoreticalScoreCalculator.calculateScoreSignal(
            data.roughEnvelope,
            leftIndex = leftOffset,
            rightIndex = rightOffset,
            step = 300,
        )
        return when (result) {
            is TheoreticalScoreCalculatorResult.Failed -> throw result.error
            is TheoreticalScoreCalculatorResult.Success -> {
                // first() throws on an empty peak list; the exception is turned into Failed by
                // calculateResult.
                val indexMaxCorrelation = result.scorePeaks.first().index
                // The window reaches samplingFrequency samples (one second) on each side, clamped
                // to the trims; e.g. at 100 Hz a peak at 500 gives 400 until 600, end exclusive.
                val initialIndex = (indexMaxCorrelation - samplingFrequency).coerceAtLeast(leftOffset)
                val finalIndex = (indexMaxCorrelation + samplingFrequency).coerceAtMost(rightOffset)
                // If the window is empty, maxByOrNull yields null and the correlation peak itself
                // is used as the mean index.
                data.envelope.asList().subList(initialIndex, finalIndex)
                    .withIndex()
                    .maxByOrNull { it.value }
                    ?.let { it.index + initialIndex }
                    ?: indexMaxCorrelation
            }
        }
    }

    internal fun calculateSystolicIndex(data: NibpOscillometryData, indexMeanPressure: Int): SystolicPressureResult {
        // Only samples before the mean are searched, where deflation pressure is still higher than
        // at the mean.
        val partialDeflation = data.deflation.asList().subList(0, indexMeanPressure)
        val meanDeflation = data.deflation[indexMeanPressure]

        // Last index where deflation still exceeds mean + 40, i.e. the earliest allowed systolic
        // position.
        val indexBound = findIndex(
            partialDeflation,
            meanDeflation + maximumDifferenceBetweenMeanAndSystolicPressures
        )
        // Last index still above mean + 8, the latest allowed systolic position.
        val indexBound2 = findIndex(
            partialDeflation,
            meanDeflation + minimumDifferenceBetweenMeanAndSystolicPressures
        )
        val ks = ksCalculator.calculateKs(meanDeflation)
        // e.g. an envelope of 1.0 at the mean and a factor of 0.5 give a threshold of 0.5.
        val envelopeThreshold = data.envelope[indexMeanPressure] * ks
        // Takes the last envelope sample below the threshold in the window; subList needs
        // indexBound not greater than indexBound2, otherwise it throws and the caller reports
        // Failed.
        val systolicLocalIndex = data.envelope.asList().subList(indexBound, indexBound2)
            .indexOfLast {
                it < envelopeThreshold
            }
        // When no sample is below the threshold, systolic falls back to the upper pressure bound
        // and the flag is passed on to the score calculator.
        val systolicOutOfBounds = systolicLocalIndex < 0
        val indexSystolicPressure =
            if (systolicOutOfBounds) indexBound else indexBound + systolicLocalIndex

        return SystolicPressureResult(indexSystolicPressure, systolicOutOfBounds)
    }


    internal fun calculateDiastolicIndex(
        data: NibpOscillometryData,
        indexSystolicPressure: Int,
        indexMeanPressure: Int
    ): Int {
        val meanPressure = data.deflation[indexMeanPressure]
        val systolicPressure = data.deflation[indexSystolicPressure]
        // From mean = (systolic + 2 * diastolic) / 3
        val estimatedDiastolicPressure = ((meanPressure * 3) - systolicPressure) / 2
        // The search starts one second after the mean, clamped to the last sample.
        val indexDiast1 =
            (indexMeanPressure + samplingFrequency).coerceAtMost(data.deflation.lastIndex)
        // indexOfFirst returns -1 when deflation never drops below the estimate, in which case no
        // diastolic index can be found.
        val indexDiast2 =
            data.deflation
                .asList()
                .fromIndex(indexDiast1)
                .indexOfFirst {
                    it < estimatedDiastolicPressure
                }
        check(indexDiast2 >= 0) { "Deflation never drops below the estimated diastolic pressure" }
        // Converts the position within the tail back to an index in the full deflation curve.
        val indexDiastolic = indexDiast2 + indexDiast1

        return indexDiastolic
    }

    /**
     * Keeps the slow cuff pressure trend that all pressure values are read from.
     */
    private fun calculateDeflationCurve(source: FloatArray, dest: FloatArray) {
        // Filter, signal pre-processing (low-pass)
        lowPassSignal(source, dest, samplingFrequency, 0.5f, 2)
    }

    /**
     * Forward-backward filtering leaves the oscillations aligned in time with the deflation curve;
     * the chain notches 60 Hz and band-limits the signal so the slow deflation trend is removed.
     */
    internal fun calculateOscilometricCurve(source: FloatArray, dest: FloatArray) {
        // Calculating oscillatory part of the curve

        filtFiltSignal(source, dest, samplingFrequency) {
            add(SimpleFilter(samplingFrequency, IIR.notch(60f, samplingFrequency, 10)))
            add(SimpleFilter(samplingFrequency, IIR.butter(2, 1.5f, 0f, samplingFrequency, IIR_TYPE.HIGH_PASS)))
            add(SimpleFilter(samplingFrequency, IIR.butter(2, 20f, 0f, samplingFrequency, IIR_TYPE.LOW_PASS)))
        }


    }

    /**
     * Returns the last index before systolic where deflation is still more than 50 above systolic,
     * e.g. above 170 for a systolic of 120; returns 0 when there is none.
     */
    private fun findLeftCrop(
        data: NibpOscillometryData,
        indexSystolicPressure: Int,
    ): Int {
        val threshold = (data.deflation[indexSystolicPressure] + leftTrimThreshold)
        val indexCrop = data.deflation.asList()
            .subList(0, indexSystolicPressure).indexOfLast { it > threshold }.coerceAtLeast(0)

        return indexCrop
    }

    private fun findRightCrop(
        data: NibpOscillometryData,
        indexDiastolicPressure: Int,
    ): Int {
        // The threshold is diastolic minus 40 but never below 20. The crop is the last sample in
        // the whole curve above it. If no sample is above it the result is -1, and the later
        // subList throws, giving Failed.
        val threshold = (data.deflation[indexDiastolicPressure] - rightTrimThreshold).coerceAtLeast(20f)
        val indexCrop = data.deflation.indexOfLast { it > threshold }

        return indexCrop
    }

    /**
     * Last index above the given pressure; -1 becomes 0, so the search then starts at the
     * beginning of the curve.
     */
    private fun findIndex(
        deflationUntilMeanPressure: List<Float>,
        pressure: Float,
    ) = deflationUntilMeanPressure.indexOfLast { it > pressure }.coerceAtLeast(0)

    /**
     * Carries the systolic index together with whether it came from the bound fallback instead of
     * a threshold crossing.
     */
    data class SystolicPressureResult(
        val index: Int,
        val outOfBounds: Boolean,
    )
}
