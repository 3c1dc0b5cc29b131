/*
 * Describes chart markers at sample indexes: a point, a line, or a colored, selectable area whose
 * index is the first value of its range.
 */
package vet.inpulse.app.shared.krafiks

import androidx.compose.ui.graphics.Color

import kotlin.ranges.IntRange

sealed class MarkerData(
    open val index: Int,
) {
    data class Point(
        override val index: Int,
    ) : MarkerData(index)

    data class Line(
        override val index: Int,
    ) : MarkerData(index)

    data class Area(
        val indexes: IntRange,
        val color: Color,
        val selected: Boolean = false,
    ) : MarkerData(indexes.first)
}
