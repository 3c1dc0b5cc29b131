/*
 * Adapts several kinds of scroll state to InpVerticalScrollBar, the pixel model that
 * InpSliderAdapter reads: offset, content size and viewport size along the scroll axis, plus a
 * suspending scrollTo. The ScrollState and WaveformScrollState adapters take their values from the
 * state. The lazy list and staggered grid adapters see only visible items, so they estimate
 * content size and offset from an average size, and the thumb can shift as items of other sizes
 * scroll into view. maxScrollOffset is derived from the two sizes and clamps offsets.
 */
package vet.inpulse.app.shared.views.inp_scrollbar

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridState
import kotlin.math.ceil
import kotlin.math.roundToInt
import vet.inpulse.krafiks.WaveformScrollState

/**
 * What a scrollbar reads and drives: sizes and offset along the scroll axis, in pixels.
 */
interface InpVerticalScrollBar {
    val scrollOffset: Double
    val contentSize: Double
    val viewportSize: Double

    suspend fun scrollTo(scrollOffset: Double)
}

/**
 * This is zero when the content fits in the viewport, so it is never negative.
 */
internal val InpVerticalScrollBar.maxScrollOffset: Double
    get() = (contentSize - viewportSize).coerceAtLeast(0.0)

/**
 * Last position of a list kept by rememberForeverLazyListState, together with the params it was
 * stored for.
 */
internal data class KeyParams(
    val index: Int,
    val scrollOffset: Int,
    val params: String?,
)

/**
 * ScrollState already counts in pixels. Content size is its maximum offset plus the viewport.
 */
internal class InpScrollableBarAdapter(private val scrollState: ScrollState) : InpVerticalScrollBar {
    override val scrollOffset: Double
        get() = scrollState.value.toDouble()

    override val viewportSize: Double
        get() = scrollState.viewportSize.toDouble()

    // maxValue is Int.MAX_VALUE until the first layout, which counts as no content to scroll.
    override val contentSize: Double
        get() = (if (scrollState.maxValue == Int.MAX_VALUE) 0 else scrollState.maxValue) + viewportSize

    override suspend fun scrollTo(scrollOffset: Double) {
        // Fractional offsets from the drag math are rounded to the nearest pixel.
        scrollState.scrollTo(scrollOffset.roundToInt())
    }
}

/**
 * Same scheme as the ScrollState adapter, applied to the waveform's scroll state.
 */
internal class InpWaveformScrollableBarAdapter(private val scrollState: WaveformScrollState) : InpVerticalScrollBar {
    override val scrollOffset: Double
        get() = scrollState.scrollPosition.toDouble()

    override val viewportSize: Double
        get() = scrollState.viewportSize.toDouble()

    // Measured from max so that the end of the bar is the end of the scroll range.
    override val contentSize: Double
        get() = scrollState.max + viewportSize

    override suspend fun scrollTo(scrollOffset: Double) {
        scrollState.scrollTo(scrollOffset.roundToInt())
    }
}

/**
 * Items off screen are not measured, so sizes are estimated from the average visible item.
 */
internal class InpLazyListScrollbarAdapter(private val state: LazyListState) : InpVerticalScrollBar {
    /**
     * Measures from the start of the first visible item to the end of the last, adds one spacing
     * and divides by the count, so each item is counted with one gap. Three items at offsets 0,
     * 110 and 220, each of size 100 with spacing 10, give (320 + 10) / 3 = 110.
     */
    private val averageItemSize: Double
        get() {
            val info = state.layoutInfo
            val items = info.visibleItemsInfo
            // With no visible items the result is 0, and scrollTo then does nothing.
            if (items.isEmpty()) return 0.0
            val first = items.first()
            val last = items.last()
            val span = last.offset + last.size - first.offset + info.mainAxisItemSpacing
            return span.toDouble() / items.size
        }

    override val viewportSize: Double
        get() = state.layoutInfo.let {
            // Picks height or width by orientation, so horizontal lists are handled too.
            if (it.orientation == Orientation.Vertical) it.viewportSize.height else it.viewportSize.width
        }.toDouble()

    override val contentSize: Double
        get() {
            val info = state.layoutInfo
            if (info.totalItemsCount == 0) return 0.0
            // The estimated total is item size times count, minus the spacing after the last item,
            // plus the content padding. Fifty items at 110 with spacing 10 and no padding give
            // 5490.
            return averageItemSize * info.totalItemsCount - info.mainAxisItemSpacing +
                info.beforeContentPadding + info.afterContentPadding
        }

    override val scrollOffset: Double
        get() {
            // Places the first visible item in the estimated layout at index times average size.
            // Subtracting its offset adds how far a partly hidden item has already scrolled out,
            // so index 4 at offset -30 gives 440 + 30 = 470.
            val first = state.layoutInfo.visibleItemsInfo.firstOrNull() ?: return 0.0
            // Clamped to the scroll range, because the estimate can overshoot it.
            return (averageItemSize * first.index - first.offset).coerceIn(0.0, maxScrollOffset)
        }

    override suspend fun scrollTo(scrollOffset: Double) {
        val itemSize = averageItemSize
        // Without a measured item size there is no way to turn the offset into an item.
        if (itemSize <= 0.0) return
        // Offset 470 at 110 per item gives item 4, with 30 px left to scroll into it. The index is
        // clamped to the last item, and to 0 when the list is empty.
        val index = (scrollOffset / itemSize).toInt()
            .coerceIn(0, (state.layoutInfo.totalItemsCount - 1).coerceAtLeast(0))
        state.scrollToItem(index, (scrollOffset - index * itemSize).roundToInt())
    }
}

/**
 * Same estimate as the list adapter, counted in lines of lanes.
 */
internal class InpStaggeredGridScrollbarAdapter(private val state: LazyStaggeredGridState) : InpVerticalScrollBar {
    private val isVertical: Boolean
        get() = state.layoutInfo.orientation == Orientation.Vertical

    /**
     * The lane count is inferred from the highest lane index among visible items, and it is 1 when
     * none are visible.
     */
    private val laneCount: Int
        get() = (state.layoutInfo.visibleItemsInfo.maxOfOrNull { it.lane } ?: 0) + 1

    private val averageLineSize: Double
        get() {
            val info = state.layoutInfo
            val items = info.visibleItemsInfo
            if (items.isEmpty()) return 0.0
            // Uses the lowest start and the highest end among all visible items, because items in
            // different lanes end at different positions.
            val start = items.minOf { if (isVertical) it.offset.y else it.offset.x }
            val end = items.maxOf { if (isVertical) it.offset.y + it.size.height else it.offset.x + it.size.width }
            // Visible items are spread over the lanes, so 7 items in 3 lanes count as ceil(7 / 3)
            // = 3 lines.
            val lines = ceil(items.size.toDouble() / laneCount)
            return (end - start + info.mainAxisItemSpacing) / lines
        }

    override val viewportSize: Double
        get() = state.layoutInfo.let {
            if (isVertical) it.viewportSize.height else it.viewportSize.width
        }.toDouble()

    override val contentSize: Double
        get() {
            val info = state.layoutInfo
            if (info.totalItemsCount == 0) return 0.0
            // Rounded up, because a partly filled last line still takes the space of a full line.
            val lines = ceil(info.totalItemsCount.toDouble() / laneCount)
            return averageLineSize * lines - info.mainAxisItemSpacing +
                info.beforeContentPadding + info.afterContentPadding
        }

    override val scrollOffset: Double
        get() {
            val items = state.layoutInfo.visibleItemsInfo
            // The item with the lowest index stands for the first visible line.
            val first = items.minByOrNull { it.index } ?: return 0.0
            val firstOffset = if (isVertical) first.offset.y else first.offset.x
            return (averageLineSize * (first.index / laneCount) - firstOffset).coerceIn(0.0, maxScrollOffset)
        }

    override suspend fun scrollTo(scrollOffset: Double) {
        val lineSize = averageLineSize
        if (lineSize <= 0.0) return
        // The line is turned back into its first item, line * laneCount, and the remainder of the
        // offset scrolls within that line.
        val line = (scrollOffset / lineSize).toInt()
        val index = (line * laneCount).coerceIn(0, (state.layoutInfo.totalItemsCount - 1).coerceAtLeast(0))
        state.scrollToItem(index, (scrollOffset - line * lineSize).roundToInt())
    }
}
