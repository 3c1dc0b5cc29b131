/*
 * Locates extreme samples within an inclusive index window of a float signal and converts between
 * sample counts and durations. Each window function first orders fromIndex and toIndex, so
 * reversed bounds are accepted, then runs validateIndexes before reading any sample.
 * getMaximumAbsoluteValue works on a copied slice and relies on getPeakIndexes for local extrema,
 * falling back to the slice's max or min. The index finders scan the receiver array in place and
 * return absolute indexes into it.
 */
package vet.inpulse.app.shared.utils.signal

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import vet.inpulse.math.diff

/**
 * Returns the local extremum value farthest from ref; e.g. slice [0, 3, 1] with ref 0 has one
 * extremum, at slice index 1, so 3 is returned.
 */
internal fun FloatArray.getMaximumAbsoluteValue(fromIndex: Int, toIndex: Int, ref: Float): Float {
    val actualFromIndex = min(fromIndex, toIndex)
    val actualToIndex = max(fromIndex, toIndex)

    validateIndexes(actualFromIndex, actualToIndex)

    val data = filterIndexed { index, _ -> index in actualFromIndex..actualToIndex }.toFloatArray()

    val maxAbs = data
        .getPeakIndexes()
        .map { data[it] }
        .maxByOrNull { abs(it - ref) }

    // A monotonic or single-sample slice has no extrema; then whichever of max and min lies
    // farther from ref wins, with ties going to max.
    return maxAbs ?: run {
        val max = data.max()
        val min = data.min()
        if (abs(max - ref) >= abs(min - ref)) max else min
    }
}

// Indexes where the first derivative changes sign (local extrema)
private fun FloatArray.getPeakIndexes(): List<Int> {
    val derived = diff(this, 1)
    val peaksIndexes = mutableListOf<Int>()
    // Strict signs mean zero differences never count, so a flat top or a step through an unchanged
    // value is not reported as a peak.
    for (i in 0..derived.size - 2) {
        if (derived[i] < 0 && derived[i + 1] > 0) {
            peaksIndexes.add(i + 1)
        } else if (derived[i] > 0 && derived[i + 1] < 0) {
            peaksIndexes.add(i + 1)
        }
    }
    return peaksIndexes
}

fun FloatArray.getIndexFromMaximumValueFromReference(fromIndex: Int, toIndex: Int, ref: Float): Int {
    val actualFromIndex = min(fromIndex, toIndex)
    val actualToIndex = max(fromIndex, toIndex)

    validateIndexes(actualFromIndex, actualToIndex)

    // Subtracting ref does not move where the maximum is; the strict comparison keeps the first
    // index on ties.
    var maxValue = this[actualFromIndex] - ref
    var peakIndex = actualFromIndex

    for (index in actualFromIndex..actualToIndex) {
        val value = this[index] - ref
        if (value > maxValue) {
            maxValue = value
            peakIndex = index
        }
    }

    return peakIndex
}

fun FloatArray.getIndexFromMinimumValueFromReference(fromIndex: Int, toIndex: Int, ref: Float): Int {
    val actualFromIndex = min(fromIndex, toIndex)
    val actualToIndex = max(fromIndex, toIndex)

    validateIndexes(actualFromIndex, actualToIndex)

    // As above, ref does not change the position found, and the earliest minimum wins on ties.
    var minValue = this[actualFromIndex] - ref
    var peakIndex = actualFromIndex

    for (index in actualFromIndex..actualToIndex) {
        val value = this[index] - ref
        if (value < minValue) {
            minValue = value
            peakIndex = index
        }
    }

    return peakIndex
}

fun FloatArray.getIndexFromMaximumValue(fromIndex: Int, toIndex: Int): Int {
    val actualFromIndex = min(fromIndex, toIndex)
    val actualToIndex = max(fromIndex, toIndex)

    validateIndexes(actualFromIndex, actualToIndex)

    // NaN samples never compare greater, so they are skipped; if every sample is NaN the start
    // index is returned.
    var maxValue = -Float.MAX_VALUE
    var peakIndex = actualFromIndex
    for (i in actualFromIndex..actualToIndex) {
        val value = this[i]
        if (value > maxValue) {
            maxValue = value
            peakIndex = i
        }
    }
    return peakIndex
}

fun FloatArray.getIndexFromMinimumValue(fromIndex: Int, toIndex: Int): Int {
    val actualFromIndex = min(fromIndex, toIndex)
    val actualToIndex = max(fromIndex, toIndex)

    validateIndexes(actualFromIndex, actualToIndex)

    var minValue = Float.MAX_VALUE
    var peakIndex = actualFromIndex
    for (i in actualFromIndex..actualToIndex) {
        val value = this[i]
        if (value < minValue) {
            minValue = value
            peakIndex = i
        }
    }
    return peakIndex
}

private fun FloatArray.validateIndexes(fromIndex: Int, toIndex: Int) {
    // Two elements are required even when the window covers a single index.
    if (size < 2) throw IllegalArgumentException("The array must have at least two elements")
    if (fromIndex < 0) throw IllegalArgumentException("The fromIndex must be greater than or equal to 0")
    if (toIndex >= size) throw IllegalArgumentException("The toIndex must be less than the array size")
    if (fromIndex > toIndex) throw IllegalArgumentException("The fromIndex must be less than or equal to the toIndex")
}

fun Int.sampleIndexToDuration(samplingFrequency: Float): Duration {
    // The result is truncated to whole microseconds; e.g. 250 samples at 500 Hz gives 250 *
    // 1000000 / 500 = 500000 µs.
    return (this * 1_000_000f / samplingFrequency).toLong().toDuration(DurationUnit.MICROSECONDS)
}

fun Duration.toSampleIndexes(samplingFrequency: Float): Int {
    // Sub-millisecond parts are dropped before scaling; e.g. 1.9 ms at 1000 Hz counts as 1 ms and
    // gives 1 sample.
    return ((inWholeMilliseconds * samplingFrequency) / 1000f).roundToInt()
}
