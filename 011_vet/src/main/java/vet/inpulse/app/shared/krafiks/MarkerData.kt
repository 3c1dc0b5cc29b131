/*
 * Models chart markers as point, line or area variants keyed by a sample index; an area reports
 * its range start as its index.
 */
package vet.inpulse.app.shared.krafiks

import androidx.compose.ui.graphics.Color

sealed class MarkerData(open val index: Int) {
    data class Point(override val index: Int): MarkerData(index)
    data class Line(override val index: Int): MarkerData(index)
    data class Area(
        val indexes: IntRange,
        val color: Color,
        val selected: Boolean = false
    ): MarkerData(indexes.first)
}
