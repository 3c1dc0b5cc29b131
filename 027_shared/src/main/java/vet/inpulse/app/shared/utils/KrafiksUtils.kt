package vet.inpulse.app.shared.utils

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.roundToInt
import vet.inpulse.krafiks.WaveformScrollState
import vet.inpulse.krafiks.WaveformViewState

fun WaveformViewState.resizeScroll2(width: Int, height: Int) {
    horizontalScrollState?.let { scrollState ->
        val horizontalContentSize =
            charts.maxOfOrNull { it.posX + it.sizeX }
        val size = horizontalContentSize ?: 0f
        // With no charts or a zero-width extent, the scroll state is left unchanged.
        if (size > 0f) {
            scrollState.updateScrollSize(width, ceil(size).toInt())
        }
    }
    verticalScrollState?.let { scrollState ->
        // Furthest bottom boundary across all charts.
        val verticalContentSize =
            charts.maxOfOrNull { it.posY + abs(it.sizeY * 2) - abs(it.sizeY) }
        val size = verticalContentSize ?: 0f
        if (size > 0f) {
            scrollState.updateScrollSize(height, ceil(size).toInt())
        }
    }
}

/**
 * Gets the starting array index of [dataMaxSize] that is currently visible
 * on the horizontal axis based on scroll state.
 */
fun WaveformScrollState.getHorizontalStartVisibleIndex(dataMaxSize: Int): Int {
    if (contentSize == 0) return 0
    // For example, scroll 250 of content 1000 over 400 samples gives factor 0.25 and start index
    // 100.
    val startFactor = scrollPosition.toFloat() / contentSize.toFloat()
    return (dataMaxSize * startFactor).roundToInt().coerceAtLeast(0)
}

/**
 * Gets the ending array index of [dataMaxSize] that is currently visible
 * on the horizontal axis based on scroll state.
 */
fun WaveformScrollState.getHorizontalEndVisibleIndex(dataMaxSize: Int): Int {
    if (contentSize == 0) return 0
    val endScrollFactor = (scrollPosition + viewportSize).toFloat() / contentSize.toFloat()
    val endIndexOfData = dataMaxSize * endScrollFactor
    // The index is clamped to the last valid entry, but it can still be negative when dataMaxSize
    // is 0.
    return endIndexOfData.roundToInt().coerceAtMost(dataMaxSize - 1)
}

fun WaveformScrollState.getVisibleEndPx(): Float =
    visibleEndPx(contentSize, scrollPosition, viewportSize)

fun visibleEndPx(contentSize: Int, scrollPosition: Int, viewportSize: Int): Float {
    // 1. Pixels of content from the current scroll position to the end.
    val pixelsScrolledRight = contentSize - scrollPosition
    // 2. Clamp this distance to the viewport: never below 0, never beyond its size.
    return pixelsScrolledRight.toFloat().coerceIn(0f, viewportSize.toFloat())
}


/**
 * Gets the starting data index visible on the vertical axis, with each of the
 * [verticalGraphLines] lanes holding [laneSize] entries, based on scroll state.
 */
fun WaveformScrollState.getVerticalStartVisibleIndex(
    verticalGraphLines: Int, laneSize: Int,
): Int {
    if (viewportSize <= 0 || verticalGraphLines <= 0) return 0
    // Calculate how many pixels tall a single lane is
    val laneHeight = this.viewportSize / verticalGraphLines
    if (laneHeight <= 0) return 0
    // Calculate the index of the single lane that sits at the top of the screen
    val firstLineOnScreen = this.scrollPosition / laneHeight
    return (laneSize * firstLineOnScreen).coerceAtLeast(0)
}

/**
 * Gets the ending data index visible on the vertical axis, with each of the
 * [verticalGraphLines] lanes holding [laneSize] entries, based on scroll state.
 */
fun WaveformScrollState.getVerticalEndVisibleIndex(
    verticalGraphLines: Int, laneSize: Int, dataMaxSize: Int,
): Int {
    if (viewportSize <= 0 || verticalGraphLines <= 0) return 0
    // Pixel height of a single lane
    val laneHeight = this.viewportSize / verticalGraphLines
    if (laneHeight <= 0) return 0

    // The line at the bottom edge of the viewport is the scrolled top boundary + visible count
    val lastLineOnScreen = (this.scrollPosition / laneHeight) + verticalGraphLines
    return (laneSize * lastLineOnScreen).coerceAtMost(dataMaxSize - 1)
}

private fun WaveformScrollState.updateScrollSize(side: Int, contentSize: Int) {
    viewportSize = side
    this.contentSize = contentSize
    // The maximum scroll offset is never negative, even when the content is smaller than the
    // viewport.
    max = (contentSize - side).coerceAtLeast(0)
    // Clamping keeps the current position valid after the content shrinks or the viewport grows.
    if (scrollPosition > max) {
        scrollPosition = max
    } else if (viewportSize > this.contentSize) {
        scrollPosition = 0
    }
}
