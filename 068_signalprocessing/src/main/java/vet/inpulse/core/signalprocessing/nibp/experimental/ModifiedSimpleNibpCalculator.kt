package vet.inpulse.core.signalprocessing.nibp.experimental

import kotlin.collections.IndexedValue

import vet.inpulse.core.models.record_data.NibpOscillometryData
import vet.inpulse.core.models.utils.SignalProcessingAlgorithmVersion
import vet.inpulse.core.signalprocessing.filters.MovingAverageFilter
import vet.inpulse.core.signalprocessing.math_utils.filtFiltSignal
import vet.inpulse.core.signalprocessing.math_utils.lowPassSignal
import vet.inpulse.core.signalprocessing.nibp.CommonNibpCalculator
import vet.inpulse.math.findPeaks as findSignalPeaks
import vet.inpulse.math.linearInterpolate
import vet.inpulse.sigproc.filters.IIR
import vet.inpulse.sigproc.filters.IIR_TYPE
import vet.inpulse.sigproc.filters.SimpleFilter

/**
 * Calculates the envelope by interpolating the oscillometry peaks, with artifact peaks removed.
 */
internal class ModifiedSimpleNibpCalculator(samplingFrequency: Int) : CommonNibpCalculator(samplingFrequency) {

    /**
     * used constants, to calculate trustIndex: trustIndex = (100*correlationCoefficient)*4 - 300
     */
    private val trustIndexCalculationA = 4
    /**
     * Gives -300, matching the trust index formula below.
     */
    private val trustIndexCalculationB = (-75) * trustIndexCalculationA

    override val version = SignalProcessingAlgorithmVersion("MODIFIED-0.1")

    // intermediate results of the last calculation

    var originalPeak: List<IndexedValue<Double>> = listOf()

    /**
     * Kept after each calculation so the intermediate peaks can be inspected.
     */
    var peaksWithoutArtifactsClass: List<IndexedValue<Double>> = listOf()

    var arrayUsedToFindPeaks: FloatArray = floatArrayOf()

    // for removing the artifacts

    /**
     * moving average filter over the peak values, used to detect artifact peaks
     */
    val movingAverageFilter = MovingAverageFilter(3)

    /**
     * The moving average filter is shared between calls, so the artifact threshold of one
     * calculation depends on peaks from earlier ones.
     */
    override fun NibpOscillometryData.calculateEnvelopes() {
        val peaksFound = findPeaks(oscillometry)
        val peaksWithoutArtifacts = removeArtifacts(peaksFound)

        originalPeak = peaksFound
        peaksWithoutArtifactsClass = peaksWithoutArtifacts

        val interpolated = interpolatePeaks(peaksWithoutArtifacts, oscillometry.size)

        val interpolFloat = FloatArray(interpolated.size) { i -> interpolated[i].toFloat() }

        lowPassSignal(interpolFloat, roughEnvelope, samplingFrequency, 0.4f, 2)
        lowPassSignal(roughEnvelope, envelope, samplingFrequency, 0.15f, 2)
    }

    /**
     * finds peaks of the low-pass filtered, non-negative oscillometry, sorted by their index.
     */
    private fun findPeaks(oscillometry: FloatArray): List<IndexedValue<Double>> {
        val filtered = FloatArray(oscillometry.size)
        // Forward-backward filtering at 1.6 Hz avoids phase shift, so peak indices line up with
        // the unfiltered oscillometry.
        filtFiltSignal(oscillometry, filtered, samplingFrequency) {
            add(SimpleFilter(samplingFrequency, IIR.butter(2, 1.6f, 0f, samplingFrequency, IIR_TYPE.LOW_PASS)))
        }
        arrayUsedToFindPeaks = filtered
        // Negative values are clipped to zero so only positive lobes can form peaks.
        val inputToFindPeaks = DoubleArray(oscillometry.size) { i -> filtered[i].coerceAtLeast(0f).toDouble() }
        return findSignalPeaks(inputToFindPeaks)
            .sortedBy { it.index }
    }

    private fun interpolatePeaks(peaks: List<IndexedValue<Double>>, oscillometrySize: Int): DoubleArray {
        // Two extra slots hold the anchors at index 0 and the last sample, both with value 0, so
        // interpolation covers the whole signal; with no peaks the result is all zero.
        val x = DoubleArray(peaks.size + 2)
        val y = DoubleArray(peaks.size + 2)
        peaks.forEachIndexed { index, peak ->
            x[index + 1] = peak.index.toDouble()
            y[index + 1] = peak.value
        }
        // first and last points are added to make interpolation work correctly
        x[x.lastIndex] = oscillometrySize - 1.0

        val oscIndices = DoubleArray(oscillometrySize) { it.toDouble() }
        val interpolated = DoubleArray(oscillometrySize)
        linearInterpolate(x, y, oscIndices, interpolated)
        return interpolated
    }

    /**
     * for now, I am using original algorithm trust index calculation:
     * trustIndex = (100*correlation_coefficient)*4 - 300, so for corr ∈ [0.75, 1] trust index is between 0 and 100
     */
    private fun calculateTrustIndex(maxCorrelation: Float): Int {
        // e.g. correlation 0.9 gives 90 * 4 - 300 = 60; the result is clamped to 0..100.
        val trustIndex = (100 * maxCorrelation) * trustIndexCalculationA + trustIndexCalculationB
        val trustIndexFloat = when {
            trustIndex < 0f -> 0f
            trustIndex > 100f -> 100f
            else -> trustIndex
        }
        return trustIndexFloat.toInt()
    }

    /**
     * Removes peaks that are more than 3 times higher than the moving average of the previous kept peaks.
     */
    private fun removeArtifacts(originalPeaks: List<IndexedValue<Double>>): List<IndexedValue<Double>> {
        val withoutArtifacts = originalPeaks.toMutableList()

        for (peak in originalPeaks) {
            val peakValue = peak.value.toFloat()
            // The first peaks only fill the filter buffer and are always kept.
            if (!movingAverageFilter.isBufferFull) {
                movingAverageFilter.add(peakValue)
                continue
            }

            val mean = movingAverageFilter.mean
            if (peakValue > 3 * mean) {
                // remove drops the first equal element; IndexedValue is a data class, so it
                // matches by index and value.
                withoutArtifacts.remove(peak)
                continue
            } else { // keep the peak and update the mean
                // Rejected peaks are not added, so one artifact does not raise the threshold for
                // the next.
                movingAverageFilter.add(peakValue)
            }
        }

        return withoutArtifacts
    }
}
