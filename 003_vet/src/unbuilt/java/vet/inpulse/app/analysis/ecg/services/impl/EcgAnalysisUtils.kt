/*
 * Computes heart rates from RR intervals held per waveform; each figure goes through toBpm and is
 * 0 when there are no intervals. For a sample range, getRegionHeartRate maps both range ends to a
 * waveform and a relative index, keeps the HrvPoints whose rIndex falls inside, turns them into RR
 * lists and averages them; getIntervalHeartRate first widens the range by a duration on each side.
 */
package vet.inpulse.app.analysis.ecg.services.impl

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

import kotlin.ranges.IntRange

import vet.inpulse.app.analysis.ecg.utils.findWaveformIndexAndRelativeIndex
import vet.inpulse.app.shared.utils.signal.toSampleIndexes
import vet.inpulse.core.acquisition.toBpm
import vet.inpulse.core.models.model.HrvPoint
import vet.inpulse.core.models.utils.toRRList

// The lists hold RR intervals, so the shortest interval gives the highest heart rate.
fun List<List<Float>>.getMaximumHeartRate(): Int = flatten().minOrNull()?.toBpm() ?: 0

/**
 * The longest interval gives the lowest rate.
 */
fun List<List<Float>>.getMinimumHeartRate(): Int = flatten().maxOrNull()?.toBpm() ?: 0

fun List<List<Float>>.getMeanHeartRate(): Int {
    val values = flatten()
    if (values.isEmpty()) return 0
    // The rate comes from the mean interval, not from averaging per-interval rates.
    val mean = values.average().toFloat()
    return mean.toBpm()
}

fun List<List<HrvPoint>>.getIntervalHeartRate(
    absoluteIndexes: IntRange,
    duration: Duration = 5.seconds,
    samplingFrequency: Float,
    waveformsSizes: List<Int>,
): Int {
    val deltaIndexes = duration.toSampleIndexes(samplingFrequency)
    // Only the lower end is clamped. With deltaIndexes 1250, 1000..1200 becomes 0..2450.
    val region =
        IntRange(
            (absoluteIndexes.first - deltaIndexes).coerceAtLeast(0),
            absoluteIndexes.last + deltaIndexes,
        )
    return getRegionHeartRate(
        region,
        waveformsSizes,
    )
}

fun List<List<HrvPoint>>.getRegionHeartRate(
    absoluteIndexes: IntRange,
    waveformsSizes: List<Int>,
): Int {
    val first = waveformsSizes.findWaveformIndexAndRelativeIndex(absoluteIndexes.first)
    val last = waveformsSizes.findWaveformIndexAndRelativeIndex(absoluteIndexes.last)
    return this
        .mapIndexed { waveformIndex, waveform ->
            val firstIndex =
                when {
                    waveformIndex == first.listIndex -> first.relativeIndex
                    waveformIndex > first.listIndex -> 0
                    else -> return@mapIndexed emptyList()
                }
            // Waveforms past the one holding the range end yield empty lists; earlier ones are
            // read to their final index.
            val lastIndex =
                when {
                    waveformIndex == last.listIndex -> last.relativeIndex
                    waveformIndex < last.listIndex -> waveformsSizes[waveformIndex] - 1
                    else -> return@mapIndexed emptyList()
                }
            waveform.filter { it.rIndex in (firstIndex..lastIndex) }
        }.toRRList()
        .getMeanHeartRate()
}
