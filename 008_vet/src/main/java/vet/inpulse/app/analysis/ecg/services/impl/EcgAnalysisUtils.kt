/*
 * Derives heart rates from RR data grouped per waveform. The minimum, maximum and mean helpers
 * flatten the groups, convert with toBpm and return 0 when there is no data. The region helpers
 * first keep the HrvPoints whose R index falls in a sample range that may span several waveforms,
 * then turn them into an RR list and reuse the mean.
 */
package vet.inpulse.app.analysis.ecg.services.impl

import kotlin.collections.flatten
import kotlin.ranges.coerceAtLeast
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

import vet.inpulse.app.shared.utils.analysis.ecg.findWaveformIndexAndRelativeIndex
import vet.inpulse.app.shared.utils.signal.toSampleIndexes
import vet.inpulse.shared.utils.toBpm
import vet.inpulse.core.models.model.HrvPoint
import vet.inpulse.core.models.utils.toRRList

fun List<List<Float>>.getMaximumHeartRate(): Int {
    val minRR = flatten().minOrNull()
    // The smallest value is the one converted here; an empty input gives null and the result is 0.
    return minRR?.toBpm()?.toInt() ?: 0
}

fun List<List<Float>>.getMinimumHeartRate(): Int {
    val maxRR = flatten().maxOrNull()
    return maxRR?.toBpm()?.toInt() ?: 0
}

fun List<List<Float>>.getMeanHeartRate(): Int {
    val rrArray = flatten()
    if (rrArray.isEmpty()) return 0
    // The RR values are averaged before conversion, rather than averaging per-beat rates.
    return rrArray.average().toBpm().toInt()
}

/**
 * @param absoluteIndexes absolute indexes of waveforms in samples in a full record
 * @param waveformsSizes record of processed waveforms lengths in samples
 * */
fun List<List<HrvPoint>>.getIntervalHeartRate(
    absoluteIndexes: IntRange,
    duration: Duration = 5.seconds,
    samplingFrequency: Float,
    waveformsSizes: List<Int>
): Int {
    val delta = duration.toSampleIndexes(samplingFrequency = samplingFrequency)
    // Widens the range by delta samples on each side and clamps only the start, so delta 1250 on
    // 100..400 gives 0..1650.
    val expandedIndexes = IntRange(
        start = (absoluteIndexes.first - delta).coerceAtLeast(0),
        endInclusive = (absoluteIndexes.last + delta)
    )
    return getRegionHeartRate(
        expandedIndexes,
        waveformsSizes
    )
}

/**
 * @param absoluteIndexes absolute indexes of waveforms in samples in a full record
 * @param waveformsSizes record of processed waveforms lengths in samples
 * */
fun List<List<HrvPoint>>.getRegionHeartRate(absoluteIndexes: IntRange, waveformsSizes: List<Int>): Int {
    val indexAndRelativeIndexFirst =
        waveformsSizes.findWaveformIndexAndRelativeIndex(
            absoluteIndex = absoluteIndexes.first
        )
    val indexAndRelativeIndexLast =
        waveformsSizes.findWaveformIndexAndRelativeIndex(
            absoluteIndex = absoluteIndexes.last
        )
    // A waveform before the first located one or after the last is dropped. The first waveform
    // starts at its relative index and later ones start at 0. The last one stops at its relative
    // index and earlier ones run to their final sample. With sizes [1000, 1000] and locations (0,
    // 900) and (1, 100), waveform 0 keeps R indexes 900..999 and waveform 1 keeps 0..100.
    val rrList = mapIndexed { index, waveform ->
        val firstIndex = if (index == indexAndRelativeIndexFirst.listIndex) {
            indexAndRelativeIndexFirst.relativeIndex
        } else if (index > indexAndRelativeIndexFirst.listIndex) {
            0
        } else return@mapIndexed emptyList()
        val lastIndex = if (index == indexAndRelativeIndexLast.listIndex) {
            indexAndRelativeIndexLast.relativeIndex
        } else if (index < indexAndRelativeIndexLast.listIndex) {
            waveformsSizes[index] - 1
        } else return@mapIndexed emptyList()
        waveform.filter { hrvData ->
            hrvData.rIndex in firstIndex..lastIndex
        }
    }.toRRList()
    return rrList.getMeanHeartRate()
}
