/*
 * Searches an inclusive range of a float array for extreme values or their indexes, and converts
 * between sample indexes and durations. Each search orders its two bounds with min and max, then
 * validateIndexes throws IllegalArgumentException on bad ranges. getMaximumAbsoluteValue uses
 * getPeakIndexes to find local extrema, falling back to the range's maximum and minimum.
 */
package vet.inpulse.app.shared.utils.signal

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.time.Duration
import kotlin.time.Duration.Companion.microseconds
import vet.inpulse.math.diff

fun FloatArray.getMaximumAbsoluteValue(fromIndex: Int, toIndex: Int, ref: Float): Float {

    val startIndex = min(fromIndex, toIndex)
    val endIndex = max(fromIndex, toIndex)

    this.validateIndexes(startIndex, endIndex)

    // Copies the inclusive range, so data index 0 corresponds to startIndex.
    val data = filterIndexed { index, _ -> index in startIndex..endIndex }.toFloatArray()

    val peaks = getPeakIndexes(data)

    // Takes the peak farthest from ref, the first on ties; the result is null when no peaks were
    // found.
    val maxPeak = peaks.map { data[it] }.maxByOrNull { abs(it - ref) }

    return if (maxPeak != null) {
        maxPeak
    } else {
        val maxValue = data.max()
        val minValue = data.min()

        // With max 4, min -5 and ref 0, -5 is returned; equal distances favour the maximum.
        if (abs(maxValue - ref) >= abs(minValue - ref)) {
            maxValue
        } else {
            minValue
        }
    }
}

private fun getPeakIndexes(values: FloatArray): List<Int> {
    val derivative = diff(values, 1)
    val peaksIndexes = mutableListOf<Int>()

    // Counts strict sign changes between consecutive diff entries, so zero entries never mark a
    // peak; it stores i + 1.
    for (i in 0 until derivative.size - 1) {
        if (derivative[i] < 0 && derivative[i + 1] > 0) {
            peaksIndexes.add(i + 1)
        } else if (derivative[i] > 0 && derivative[i + 1] < 0) {
            peaksIndexes.add(i + 1)
        }
    }

    return peaksIndexes
}

fun FloatArray.getIndexFromMaximumValueFromReference(fromIndex: Int, toIndex: Int, ref: Float): Int {
    val startIndex = kotlin.math.min(fromIndex, toIndex)
    val endIndex = kotlin.math.max(fromIndex, toIndex)

    this.validateIndexes(startIndex, endIndex)

    var maxValue = this[startIndex] - ref
    var peakIndex = startIndex

    // Starts at the seed index itself; strict > keeps the earliest of equal values.
    for (i in startIndex..endIndex) {
        val currentValue = this[i] - ref

        if (currentValue > maxValue) {
            maxValue = currentValue
            peakIndex = i
        }
    }

    return peakIndex
}

fun FloatArray.getIndexFromMinimumValueFromReference(fromIndex: Int, toIndex: Int, ref: Float): Int {
    val startIndex = kotlin.math.min(fromIndex, toIndex)
    val endIndex = kotlin.math.max(fromIndex, toIndex)

    this.validateIndexes(startIndex, endIndex)

    var minValue = this[startIndex] - ref
    var peakIndex = startIndex

    // Strict < likewise resolves ties to the lowest index.
    for (i in startIndex..endIndex) {
        val currentValue = this[i] - ref

        if (currentValue < minValue) {
            minValue = currentValue
            peakIndex = i
        }
    }

    return peakIndex
}

fun FloatArray.getIndexFromMaximumValue(fromIndex: Int, toIndex: Int): Int {

    val startIndex = kotlin.math.min(fromIndex, toIndex)
    val endIndex = kotlin.math.max(fromIndex, toIndex)

    this.validateIndexes(startIndex, endIndex)

    // Any finite value beats this seed; the first element is kept if none does.
    var maxValue = -Float.MAX_VALUE
    var peakIndex = startIndex

    for (i in startIndex..endIndex) {
        val currentValue = this[i]

        if (currentValue > maxValue) {
            maxValue = currentValue
            peakIndex = i
        }
    }

    return peakIndex
}

fun FloatArray.getIndexFromMinimumValue(fromIndex: Int, toIndex: Int): Int {
    val startIndex = kotlin.math.min(fromIndex, toIndex)
    val endIndex = kotlin.math.max(fromIndex, toIndex)

    this.validateIndexes(startIndex, endIndex)

    var minValue = Float.MAX_VALUE
    var peakIndex = startIndex

    for (i in startIndex..endIndex) {
        val currentValue = this[i]

        if (currentValue < minValue) {
            minValue = currentValue
            peakIndex = i
        }
    }

    return peakIndex
}


private fun FloatArray.validateIndexes(fromIndex: Int, toIndex: Int) {
    // Even a single-index range needs at least two elements in the array.
    require(this.size >= 2) { "The array must have at least two elements" }
    require(fromIndex >= 0) { "The fromIndex must be greater than or equal to 0" }
    require(toIndex < this.size) { "The toIndex must be less than the array size" }
    require(fromIndex <= toIndex) { "The fromIndex must be less than or equal to the toIndex" }
}

fun Int.sampleIndexToDuration(samplingFrequency: Float): Duration {
    // Truncates toward zero: index 250 at 500 Hz gives 500000 microseconds, which is 0.5 s.
    val exactMicroseconds = (this * 1_000_000f / samplingFrequency).toLong()

    return exactMicroseconds.microseconds
}

fun Duration.toSampleIndexes(samplingFrequency: Float): Int {
    // Drops sub-millisecond parts before rounding: 0.5 s at 500 Hz gives 500 * 500 / 1000 = 250.
    return (inWholeMilliseconds * samplingFrequency / 1000).roundToInt()
}
