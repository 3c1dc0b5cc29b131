/*
 * Lays a chart out as one of lanesNumber equal lanes stacked down the surface, and scales its
 * label offset by the screen density.
 */
package vet.inpulse.app.shared.utils

import vet.inpulse.krafiks.ComposeChart
import vet.inpulse.krafiks.KrafiksChart
import vet.inpulse.krafiks.WaveformLabel

fun KrafiksChart.configurePositionAndSizeAccordingToIndex(
    index: Int,
    sizeAndDensity: SizeAndDensity,
    lanesNumber: Int,
) {
    val laneHeightPx = sizeAndDensity.heightPx.toFloat() / lanesNumber
    val laneHalfHeightPx = laneHeightPx / 2f
    val laneWidthPx = sizeAndDensity.widthPx.toFloat()
    if (this is ComposeChart) {
        setSize(laneWidthPx, laneHeightPx)
        setPosition(0f, laneHeightPx * index)
    } else {
        // Non-Compose charts get a negative height of half a lane, anchored at the lane's middle;
        // for example, height 400 with 4 lanes and index 1 gives y 150 and size -50.
        setSize(laneWidthPx, -laneHalfHeightPx)
        setPosition(0f, laneHalfHeightPx + laneHeightPx * index)
    }

    // Scale the label padding by the screen density
    val density = sizeAndDensity.density
    label = label?.copy(topLeftOffsetX = 4 * density.density, topLeftOffsetY = 4 * density.density)
}
