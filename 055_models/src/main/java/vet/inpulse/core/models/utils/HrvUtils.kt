/*
 * Builds heart-rate histograms from RR intervals. Readings in ms become whole bpm, and the
 * observed range is clamped to the bpm limits. Either a fixed bucket width or one derived from a
 * wanted bucket count goes to histogram, which lays out contiguous buckets from minValue and
 * counts every value into one of them.
 */
package vet.inpulse.core.models.utils

import kotlin.math.ceil
import kotlin.math.floor
import vet.inpulse.core.models.model.HistogramBucket
import vet.inpulse.core.models.model.HistogramData
import vet.inpulse.core.models.model.HrvPoint
import vet.inpulse.shared.utils.toBpm

/**
 * Keeps the nesting: each inner list of points becomes a list of its RR intervals in ms.
 */
fun List<List<HrvPoint>>.toRRList() = map { it.map { point -> point.lastRRinMs } }

fun List<Float>.toHistogramInBpmByStep(
    minBpm: Int = 30,
    maxBpm: Int = 501,
    step: Int,
): HistogramData {
    val listInBpm = this.map { ms -> ms.toBpm().toInt() }
    // An empty list yields min = maxBpm and max = minBpm, which histogram turns into a single
    // empty bucket.
    val listMinValue = (listInBpm.minOrNull() ?: Int.MAX_VALUE).coerceIn(minBpm, maxBpm)
    val listMaxValue = (listInBpm.maxOrNull() ?: Int.MIN_VALUE).coerceIn(minBpm, maxBpm)
    return listInBpm.histogram(
        step = step,
        minValue = listMinValue,
        maxValue = listMaxValue,
    )
}

fun List<Float>.toHistogramInBpmByAmount(
    minBpm: Int = 30,
    maxBpm: Int = 501,
    groupsAmount: Int,
): HistogramData {
    val listInBpm = this.map { ms -> ms.toBpm().toInt() }
    val listMinValue = (listInBpm.minOrNull() ?: Int.MAX_VALUE).coerceIn(minBpm, maxBpm)
    val listMaxValue = (listInBpm.maxOrNull() ?: Int.MIN_VALUE).coerceIn(minBpm, maxBpm)
    val histogramStep = calculateHistogramStep(
        minValue = listMinValue,
        maxValue = listMaxValue,
        groupsAmount = groupsAmount,
    )
    return listInBpm.histogram(
        step = histogramStep,
        minValue = listMinValue,
        maxValue = listMaxValue,
    )
}

fun List<Int>.getHistogramStepFromBpmList(
    minBpm: Int = 30,
    maxBpm: Int = 501,
    groupsAmount: Int,
): Int {
    val listMinValue = (minOrNull() ?: Int.MAX_VALUE).coerceIn(minBpm, maxBpm)
    val listMaxValue = (maxOrNull() ?: Int.MIN_VALUE).coerceIn(minBpm, maxBpm)
    return calculateHistogramStep(
        minValue = listMinValue,
        maxValue = listMaxValue,
        groupsAmount = groupsAmount,
    )
}

fun calculateHistogramStep(
    minValue: Int,
    maxValue: Int,
    groupsAmount: Int,
): Int {
    // Rounding up lets groupsAmount buckets cover the range: min 60, max 130 and 4 groups give
    // 17.5, so step 18.
    val stepNotRounded = (maxValue - minValue) / groupsAmount.toFloat()
    return ceil(stepNotRounded).toInt()
}

fun List<Int>.histogram(
    step: Int,
    minValue: Int = min(),
    maxValue: Int = max(),
): HistogramData {
    // Same example: ceil(70 / 18) = 4 buckets, 60..78, 78..96, 96..114 and 114..132, so
    // neighbouring ranges share their edge value.
    val size = ceil((maxValue - minValue) / step.toFloat()).toInt().coerceAtLeast(1)
    val keys = (0 until size).map { index ->
        val first = index * step + minValue
        val last = first + step
        first..last
    }

    // Values outside the range are counted in the first or last bucket
    val groupedHistogram = groupingBy { value ->
        keys[floor((value - minValue) / step.toFloat()).toInt().coerceIn(keys.indices)]
    }.eachCountTo(keys.associateWithTo(mutableMapOf()) { 0 })

    // Every bucket appears, empty ones with count 0, because counting starts from a zero-seeded
    // map. A value on a shared edge such as 78 lands in the higher bucket because the index is
    // floored.
    val result = groupedHistogram.map { entry ->
        HistogramBucket(
            firstBPM = entry.key.first,
            lastBPM = entry.key.last,
            count = entry.value,
        )
    }.sortedBy { bucket -> bucket.firstBPM }

    // totalElements holds the number of input values, not the bucket count.
    return HistogramData(
        absoluteData = result,
        totalElements = this.size,
    )
}
