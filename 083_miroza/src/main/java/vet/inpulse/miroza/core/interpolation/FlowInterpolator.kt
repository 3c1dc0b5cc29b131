/*
 * Fills gaps in a flow of ordered items. fillGaps remembers the previous item and measures the gap
 * to each new one. Before re-emitting the new item, it runs a filler for gaps from 1 up to
 * threshold minus 1, while negative and larger gaps only reach callbacks. arrayGapFill supplies a
 * filler that linearly interpolates each item's FloatArray and emits the in-between items, reusing
 * one step buffer.
 */
package vet.inpulse.miroza.core.interpolation

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flow

// Re-emits every item; between consecutive items with a positive gap below [threshold], [fill] emits the missing ones.
fun <T> Flow<T>.fillGaps(
    threshold: Int,
    gapSize: (T, T) -> Int,
    fillGap: suspend FlowCollector<T>.(T, T, Int) -> Unit,
    onFill: (Int) -> Unit,
    onThresholdSurpassed: suspend (Int) -> Unit,
    onNegative: suspend (Int) -> Unit = { },
): Flow<T> = flow {
    var last: T? = null
    collect { newest ->
        if (last == null) {
            last = newest
            emit(newest)
            return@collect
        }
        val gap = gapSize(last!!, newest)
        if (gap != 0)
            // With threshold 5, gaps 1 to 4 are filled and 5 or more reach onThresholdSurpassed; a
            // zero gap calls no callback but is still emitted.
            if (gap in 1..<threshold) {
                onFill(gap)
                fillGap(this, last!!, newest, gap)
            } else if (gap < 0) {
                onNegative(gap)
            } else {
                onThresholdSurpassed(gap)
            }
        // Updated on every path, so the next gap is measured from this item.
        last = newest
        emit(newest)
    }
}

fun <T> Flow<T>.arrayGapFill(
    threshold: Int,
    arrayCount: Int,
    gapSize: (T, T) -> Int,
    dataExtractor: (T) -> FloatArray,
    fillGap: (T, T, Int, Int, FloatArray) -> T,
    onFill: (Int) -> Unit,
    onThresholdSurpassed: suspend (Int) -> Unit,
    onNegative: suspend (Int) -> Unit = { },
): Flow<T> {
    val stepBuffer = FloatArray(arrayCount)
    return this.fillGaps(threshold, gapSize, { last, newest, g ->
        stepBuffer.fill(0f)
        val lastData = dataExtractor(last)
        val newestData = dataExtractor(newest)
        val lastSize = lastData.size
        val newestSize = newestData.size

        // Per-index interpolation needs equal lengths; lengths above arrayCount overflow
        // stepBuffer.
        require(lastSize == newestSize)

        // g missing items split the span into g+1 intervals: g=3 from 0 to 8 gives steps of 2 and
        // fills 2, 4, 6.
        val steps = g + 1

        fun calculateStep(index: Int) = (newestData[index] - lastData[index]) / steps
        repeat(lastSize) { index ->
            stepBuffer[index] = calculateStep(index)
        }
        repeat(steps - 1) {
            val step = it + 1
            val fillData = FloatArray(lastSize) { index ->
                lastData[index] + (stepBuffer[index] * step)
            }
            val fillItem = fillGap(last, newest, g, step, fillData)
            emit(fillItem)
        }
    },
        onFill = onFill,
        onThresholdSurpassed = onThresholdSurpassed,
        onNegative = onNegative
    )
}
