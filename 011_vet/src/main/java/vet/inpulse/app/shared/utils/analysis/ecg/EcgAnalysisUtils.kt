/*
 * Maps sample indexes between three coordinate systems: positions inside one waveform, positions
 * on the concatenated original recording, and positions on the concatenated down-sampled chart
 * data. It also builds down-sampled waveforms and HRV points. A conversion is a chain:
 * findWaveformIndexAndRelativeIndex finds the waveform that holds a concatenated index, upSample
 * or downSample rescales the relative index by that waveform's factor, and toAbsolutIndex adds the
 * start index of the target system. The lists in AnalysisWaveformsInfos are indexed by waveform
 * position, so sizes, factors and start indexes must stay aligned.
 */
package vet.inpulse.app.shared.utils.analysis.ecg

import androidx.compose.ui.graphics.Color
import kotlin.math.roundToInt
import vet.inpulse.app.shared.analysis.ecg.data.AnalysisWaveform
import vet.inpulse.app.shared.analysis.ecg.data.AnalysisWaveformsInfos
import vet.inpulse.app.shared.analysis.ecg.data.EcgMorphologyMarkersIndexes
import vet.inpulse.app.shared.utils.signal.sampleIndexToDuration
import vet.inpulse.app.shared.utils.toColorArgb
import vet.inpulse.app.theme.ecgAnalysisColorsLight
import vet.inpulse.core.models.model.HrvPoint
import vet.inpulse.math.copy

/**
 * Flattens the per-waveform lists in order, shifting each by its own start. For example,
 * [[2,5],[1]] with starts [0,100] gives [2,5,101]. The start list needs at least as many entries
 * as the outer list.
 */
fun List<List<Int>>.convertToAbsoluteIndexes(waveformsAbsoluteStartIndexes: List<Int>): List<Int> {
    return buildList<Int> {
        this@convertToAbsoluteIndexes.forEachIndexed { waveformIndex, relativeIndexes ->
            addAll(relativeIndexes.convertToAbsoluteIndexes(
                waveformAbsoluteStartIndex = waveformsAbsoluteStartIndexes[waveformIndex]
            ))
        }
    }
}

fun List<Int>.convertToAbsoluteIndexes(waveformAbsoluteStartIndex: Int): List<Int> {
    return map { relativeIndex ->
        convertRelativeIndexToAbsoluteIndex(
            waveformAbsoluteFirstIndex = waveformAbsoluteStartIndex,
            relativeIndex = relativeIndex
        )
    }
}

/**
 * Each consecutive pair of R indexes yields one point, placed at the later R, so n indexes give
 * n-1 points. For example, [100,350] gives one point at 350 whose RR of 250 samples is turned into
 * a duration and truncated to whole milliseconds.
 */
fun List<Int>.calculateHrv(samplingFrequency: Float): List<HrvPoint> {
    if (this.size < 2) return emptyList()

    val rIndexes = this

    return buildList {
        for (i in 1..<rIndexes.size) {
            val rr = rIndexes[i] - rIndexes[i - 1]

            add(
                HrvPoint(
                    rIndex = rIndexes[i],
                    lastRRinMs = rr.sampleIndexToDuration(
                        samplingFrequency = samplingFrequency
                    ).inWholeMilliseconds.toFloat(),
                    color = if (i == 1) ecgAnalysisColorsLight.hrvLine.toColorArgb() else Color.White.toColorArgb(),
                )
            )
        }
    }
}

/**
 * Strict greater-than keeps the first position among equal maxima, so [1,3,3] gives (3,1). An
 * empty iterable returns null.
 */
fun Iterable<Float>.maxOrNullWithIndex(): Pair<Float, Int>? {
    val iterator = iterator()

    if (!iterator.hasNext()) {
        return null
    }

    var max: Float = iterator.next()
    var indexMax = 0
    var currentIndex = 0

    while (iterator.hasNext()) {
        val currentData = iterator.next()
        currentIndex += 1

        if (currentData > max) {
            max = currentData
            indexMax = currentIndex
        }
    }

    return max to indexMax
}

/**
 * A factor of 1 or less returns the same array instance, not a copy. Otherwise the output length
 * is size / factor, rounded down, so 10 samples with factor 3 give 3 values and the tail is
 * dropped.
 */
fun downSample(original: FloatArray, factor: Int): FloatArray {
    if (factor <= 1) return original

    val stepSize = factor
    val output = FloatArray(original.size / stepSize)

    copy(
        src = original,
        dest = output,
        srcStride = stepSize,
        length = output.size,
    )

    return output
}

/**
 * Walks the cumulative sizes until the index falls inside one waveform. For example, sizes
 * [100,50] and index 120 give listIndex 1 and relative 20. An index at or past the total leaves
 * listIndex equal to the list size and relativeIndex -1.
 */
fun List<Int>.findWaveformIndexAndRelativeIndex(absoluteIndex: Int): ListIndexAndRelativeIndex {
    var totalSize = 0
    var listIndex = 0

    var relativeIndex = -1

    for (wfSize in this) {
        if (absoluteIndex < totalSize + wfSize) {
            relativeIndex = absoluteIndex - totalSize
            break
        }
        totalSize += wfSize
        listIndex += 1
    }

    return ListIndexAndRelativeIndex(
        listIndex = listIndex,
        relativeIndex = relativeIndex
    )
}

/**
 * Scales the relative index back to original samples, so 20 with factor 4 gives 80.
 */
fun ListIndexAndRelativeIndex.upSample(downSamplingFactors: List<Int>): ListIndexAndRelativeIndex {
    val upSampledIndex = this.relativeIndex * downSamplingFactors[this.listIndex]
    return ListIndexAndRelativeIndex(listIndex, upSampledIndex)
}

/**
 * Integer division truncates, so 83 with factor 4 gives 20. Round trips through downSample and
 * upSample therefore land on the start of each block.
 */
fun ListIndexAndRelativeIndex.downSample(downSamplingFactors: List<Int>): ListIndexAndRelativeIndex {
    val downSampledIndex = this.relativeIndex / downSamplingFactors[this.listIndex]
    return ListIndexAndRelativeIndex(listIndex, downSampledIndex)
}

fun convertRelativeIndexToAbsoluteIndex(
    waveformAbsoluteFirstIndex: Int,
    relativeIndex: Int,
): Int {
    return waveformAbsoluteFirstIndex + relativeIndex
}

/**
 * The listIndex selects which start index is added, so the start list must use the same waveform
 * order as the sizes used to find it.
 */
fun ListIndexAndRelativeIndex.toAbsolutIndex(absoluteStartIndexes : List<Int>): Int {
    return convertRelativeIndexToAbsoluteIndex(
        waveformAbsoluteFirstIndex = absoluteStartIndexes[this.listIndex],
        relativeIndex = this.relativeIndex
    )
}

// region: point with absolute index

fun IntRange.toAbsoluteIndexes(waveformAbsoluteStartIndex: Int): IntRange {
    // Both ends move by the same start, so the range length is unchanged.
    val first = convertRelativeIndexToAbsoluteIndex(
        waveformAbsoluteFirstIndex = waveformAbsoluteStartIndex,
        relativeIndex = this.first
    )

    val last = convertRelativeIndexToAbsoluteIndex(
        waveformAbsoluteFirstIndex = waveformAbsoluteStartIndex,
        relativeIndex = this.last
    )

    return IntRange(first, last)
}

/**
 * @param downSampledAbsoluteIndex: absolute index on the concatenated down sampled waveforms
 */
fun convertDownSampledAbsoluteIndexToOriginalAbsoluteIndex(
    downSampledAbsoluteIndex: Int,
    waveformsInfos: AnalysisWaveformsInfos,
): Int {
    // Example: down-sampled sizes [25,10], factors [4,2], original starts [0,100]. Index 30 lands
    // in waveform 1 at relative 5. Up-sampling gives 10, and adding the start gives 110.
    return waveformsInfos.downSampledSizes
        .findWaveformIndexAndRelativeIndex(downSampledAbsoluteIndex)
        .upSample(waveformsInfos.downSamplingFactors)
        .toAbsolutIndex(waveformsInfos.absoluteStartIndexes)
}

/**
 * @param downSampledAbsoluteIndexes: absolute indexes (first-last) on the concatenated down sampled waveforms
 */
fun convertDownSampledAbsoluteIndexesToOriginalAbsoluteIndexes(
    downSampledAbsoluteIndexes: IntRange,
    waveformsInfos: AnalysisWaveformsInfos,
): IntRange {
    // Each end is converted on its own. A last end of 20 with factor 4 maps to 80, the first of
    // the originals 80..83, not to 83.
    val first = convertDownSampledAbsoluteIndexToOriginalAbsoluteIndex(
        downSampledAbsoluteIndex = downSampledAbsoluteIndexes.first,
        waveformsInfos = waveformsInfos
    )

    val last = convertDownSampledAbsoluteIndexToOriginalAbsoluteIndex(
        downSampledAbsoluteIndex = downSampledAbsoluteIndexes.last,
        waveformsInfos = waveformsInfos
    )

    return IntRange(first, last)
}

/**
 * @param originalAbsoluteIndex: absolute index on the original analysis
 */
fun convertOriginalAbsoluteIndexToDownSampledIndex(
    originalAbsoluteIndex: Int,
    waveformsInfos: AnalysisWaveformsInfos,
): Int {
    // Mirror of the down-to-original chain. It splits using the original waveform sizes, truncates
    // by the factor, and offsets by the down-sampled start indexes.
    return waveformsInfos.waveformsSizes
        .findWaveformIndexAndRelativeIndex(originalAbsoluteIndex)
        .downSample(waveformsInfos.downSamplingFactors)
        .toAbsolutIndex(waveformsInfos.downSampledStartIndexes)
}

/**
 * @param originalAbsoluteIndexes: absolute indexes (first-last) on the original analysis
 */
fun convertOriginalAbsoluteIndexesToDownSampledAbsoluteIndexes(
    originalAbsoluteIndexes: IntRange,
    waveformsInfos: AnalysisWaveformsInfos,
): IntRange {
    val first = convertOriginalAbsoluteIndexToDownSampledIndex(
        originalAbsoluteIndex = originalAbsoluteIndexes.first,
        waveformsInfos = waveformsInfos
    )

    val last = convertOriginalAbsoluteIndexToDownSampledIndex(
        originalAbsoluteIndex = originalAbsoluteIndexes.last,
        waveformsInfos = waveformsInfos
    )

    return IntRange(first, last)
}

// endregion

fun EcgMorphologyMarkersIndexes.upSampledIndexes(downSamplingFactor: Float): EcgMorphologyMarkersIndexes {
    // Every marker is scaled by the same Float factor and rounded to the nearest index, so a pInit
    // of 10 with factor 2.5 becomes 25.
    return EcgMorphologyMarkersIndexes(
        pInit = (this.pInit * downSamplingFactor).roundToInt(),
        pEnd = (this.pEnd * downSamplingFactor).roundToInt(),
        qrsInit = (this.qrsInit * downSamplingFactor).roundToInt(),
        qrsEnd = (this.qrsEnd * downSamplingFactor).roundToInt(),
        tInit = (this.tInit * downSamplingFactor).roundToInt(),
        tEnd = (this.tEnd * downSamplingFactor).roundToInt(),
    )
}

/**
 * Each waveform uses its own factor for every lead. All results share the chart sampling frequency
 * and take the down-sampled start index for their position.
 */
fun List<AnalysisWaveform>.downSampled(waveformsInfos: AnalysisWaveformsInfos): List<AnalysisWaveform> {
    return mapIndexed { waveformIndex, waveform ->
        val downSamplingFactor = waveformsInfos.downSamplingFactors[waveformIndex]

        AnalysisWaveform(
            data = waveform.data.mapValues { (_, channel) ->
                downSample(channel, downSamplingFactor)
            },
            samplingFrequency = waveformsInfos.chartSamplingFrequency,
            absoluteStartIndex = waveformsInfos.downSampledStartIndexes[waveformIndex],
        )
    }
}

fun List<AnalysisWaveform>.downSampledToAbsolute(waveformsInfos: AnalysisWaveformsInfos): AnalysisWaveform {
    // The union of leads across all waveforms, kept in first-seen order.
    val leads = flatMap { it.data.keys }.distinct()

    val data = leads.associateWith { lead ->
        buildList {
            this@downSampledToAbsolute.forEach { waveform ->
                addAll(
                    waveform.data[lead]?.toList() ?: return@forEach
                )
            }
        }.toFloatArray()
    }

    // The concatenated data is treated as one waveform, with positions counted from zero.
    return AnalysisWaveform(
        data = data,
        samplingFrequency = waveformsInfos.chartSamplingFrequency,
        absoluteStartIndex = 0,
    )
}
