/*
 * Wraps the mini holter view's Compose state holders in named read and write accessors, then uses
 * them to map a tap to a sample index, forward size changes and cancel ruler drags. Tap mapping
 * reads lane height, lane size, pixels per sample, scroll position and the last drawn data point.
 * The ruler setters are internal, so other code can share the drag state and ruler endpoints.
 */
package vet.inpulse.app.analysis.ecg.views.mini_holter

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import kotlin.math.floor
import kotlin.math.roundToInt
import vet.inpulse.app.shared.utils.DragState
import vet.inpulse.app.shared.utils.SizeAndDensity
import vet.inpulse.krafiks.WaveformScrollState

private fun State<Int>.visibleEndIndex(): Int {
    return value
}

private fun State<Int>.viewIndexesSize(): Int {
    return value
}

private fun State<Int>.lastVisibleViewLane(): Int {
    return value
}

private fun State<Offset>.lastDataOffset(): Offset {
    return value
}

private fun MutableState<Boolean>.showScreenshotPreview(): Boolean {
    return value
}

private fun MutableState<Boolean>.setShowScreenshotPreview(value: Boolean) {
    this.value = value
}

private fun MutableState<Boolean>.arrhythmiaRulerModeEnabled(): Boolean {
    return value
}

private fun MutableState<Boolean>.setArrhythmiaRulerModeEnabled(value: Boolean) {
    this.value = value
}

private fun MutableState<DragState>.arrhythmiaRulerDragState(): DragState {
    return value
}

internal fun MutableState<DragState>.setArrhythmiaRulerDragState(value: DragState) {
    this.value = value
}

private fun MutableState<Offset>.arrhythmiaRulerStart(): Offset {
    return value
}

internal fun MutableState<Offset>.setArrhythmiaRulerStart(value: Offset) {
    this.value = value
}

internal fun MutableState<Offset>.arrhythmiaRulerEnd(): Offset {
    return value
}

internal fun MutableState<Offset>.setArrhythmiaRulerEnd(value: Offset) {
    this.value = value
}

// Maps a tapped position to a sample index; null when the tap lies beyond the last drawn data.
private fun Offset.sampleIndexAt(
    waveformScrollState: WaveformScrollState,
    laneHeightPxState: State<Float>,
    lastVisibleViewLaneState: State<Int>,
    lastDataOffsetState: State<Offset>,
    laneSizeState: State<Int>,
    pixelsPerSampleState: State<Float>,
): Int? {
    // This is the lane on screen, ignoring scroll; the floor keeps a tap at y 150 with 100 px
    // lanes in lane 1.
    val offsetLane = floor(y / laneHeightPx(laneHeightPxState)).roundToInt()
    // Only the last visible lane can have a tap to the right of the data's end, so the x check is
    // made there alone.
    if (offsetLane == lastVisibleViewLaneState.lastVisibleViewLane()) {
        if (x > lastDataOffsetState.lastDataOffset().x) {
            return null
        }
    }
    // A tap below the last data point's y yields null, whatever its x.
    if (!(y > lastDataOffsetState.lastDataOffset().y)) {
        // Adding the scroll position gives the absolute lane: scroll 250, y 30 and lane height 100
        // give lane 2; with 1000 samples per lane and x 50 at 0.5 px per sample, the result is
        // 2000 + 100 = 2100.
        val lane = floor((y + waveformScrollState.scrollPosition) / laneHeightPx(laneHeightPxState)).roundToInt()
        val initialLaneIndex = laneSize(laneSizeState) * lane
        return (x / pixelsPerSample(pixelsPerSampleState)).roundToInt() + initialLaneIndex
    }
    return null
}

private fun onSizeChanged(
    onViewInfoChanged: (SizeAndDensity?) -> Unit,
    density: Density,
    size: IntSize
) {
    // The callback accepts null, but this always passes a value.
    onViewInfoChanged(SizeAndDensity(size.width, size.height, density))
}

private fun onRulerCancel(
    arrhythmiaRulerModeEnabled: MutableState<Boolean>,
    arrhythmiaRulerDragState: MutableState<DragState>,
    it: Offset
) {
    // Outside ruler mode a cancel leaves the drag state unchanged.
    if (arrhythmiaRulerModeEnabled.arrhythmiaRulerModeEnabled()) {
        arrhythmiaRulerDragState.setArrhythmiaRulerDragState(DragState.DragCancel)
    }
}
