/*
 * Keeps waveform scroll states sized to the charts' content and turns a scroll position into the
 * range of data indices on screen. resizeScroll2 finds the farthest chart edge on each axis and
 * passes it to updateSize, which clamps the scroll position; the visible-index functions then read
 * those sizes.
 */
package vet.inpulse.app.shared.utils

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.roundToInt
import vet.inpulse.krafiks.WaveformScrollState
import vet.inpulse.krafiks.WaveformViewState

// *************
// Scroll utils
// *************

fun WaveformViewState.resizeScroll2(
    width: Int,
    height: Int,
) {
    horizontalScrollState?.let { scrollState ->
        val horContentSize = charts.map { it.posX + it.sizeX }.maxOrNull() ?: 0f
        if (horContentSize > 0f) {
            scrollState.updateSize(width, ceil(horContentSize).toInt())
        }
    }
    verticalScrollState?.let { scrollState ->
        val vertContentSize = charts.map { it.posY + abs(it.sizeY * 2) - abs(it.sizeY) }.maxOrNull() ?: 0f
        if (vertContentSize > 0f) {
            scrollState.updateSize(height, ceil(vertContentSize).toInt())
        }
    }
}

fun WaveformScrollState.getHorizontalStartVisibleIndex(dataMaxSize: Int): Int {
    if (contentSize == 0) return 0
    val scrollFactor = (scrollPosition).toFloat() / contentSize
    // Example: scrollPosition 200, viewport 300, contentSize 1000 and dataMaxSize 500 give a start
    // of 100 and an end of 250.
    return (dataMaxSize * scrollFactor).roundToInt().coerceAtLeast(0)
}

fun WaveformScrollState.getHorizontalEndVisibleIndex(dataMaxSize: Int): Int {
    if (contentSize == 0) return 0
    val scrollFactor = (scrollPosition + viewportSize).toFloat() / contentSize
    return (dataMaxSize * scrollFactor).roundToInt().coerceAtMost(dataMaxSize - 1)
}

fun WaveformScrollState.getVerticalStartVisibleIndex(
    verticalGraphLines: Int,
    laneSize: Int,
): Int {
    if (viewportSize <= 0) return 0
    // Integer division, floored at 1 so a viewport smaller than verticalGraphLines still gives a
    // usable lane height.
    val laneHeight = (viewportSize / verticalGraphLines).coerceAtLeast(1)
    val firstLineOnScreen = scrollPosition / laneHeight
    return (laneSize * firstLineOnScreen).coerceAtLeast(0)
}

fun WaveformScrollState.getVerticalEndVisibleIndex(
    verticalGraphLines: Int,
    laneSize: Int,
    dataMaxSize: Int,
): Int {
    if (viewportSize <= 0) return 0
    val laneHeight = (viewportSize / verticalGraphLines).coerceAtLeast(1)
    // Adds a full screen of lines to the first visible line, then caps the result at the last data
    // index.
    val lastLineOnScreen = scrollPosition / laneHeight + verticalGraphLines
    return (laneSize * lastLineOnScreen).coerceAtMost(dataMaxSize - 1)
}

private fun WaveformScrollState.updateSize(
    side: Int,
    contentSize: Int,
) {
    viewportSize = side
    this.contentSize = contentSize
    max = (contentSize - side).coerceAtLeast(0)
    // Shrinking content pulls a position past max back to max; a viewport larger than the content
    // resets it to 0.
    if (scrollPosition > max) {
        scrollPosition = max
    } else if (viewportSize > this.contentSize) {
        scrollPosition = 0
    }
}
