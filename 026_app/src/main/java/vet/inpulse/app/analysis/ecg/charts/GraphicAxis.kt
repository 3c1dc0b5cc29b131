/*
 * Keeps a chart's vertical and horizontal value ranges and builds a fresh koalaplot linear axis
 * model from each range every time a getter is read. Each getter passes its range through
 * axisRangeOr. If the range is unusable, it falls back to a fixed default. Both axes use the same
 * tick settings.
 */
package vet.inpulse.app.analysis.ecg.charts

import androidx.compose.ui.unit.dp
import io.github.koalaplot.core.xygraph.FloatLinearAxisModel

internal data class GraphicAxis(
    val verticalRange: ClosedFloatingPointRange<Float>,
    val horizontalRange: ClosedFloatingPointRange<Float>
) {
    val verticalAxis: FloatLinearAxisModel
        get() {
            // Example: a vertical range of 0f..5f is only 5 wide, under the 10f minimum, so this
            // axis is drawn over -15f..15f instead.
            val range = verticalRange.axisRangeOr(
                default = DEFAULT_VERTICAL_RANGE,
            )
            return FloatLinearAxisModel(
                range = range,
                minimumMajorTickIncrement = 10f,
                minimumMajorTickSpacing = 1.dp,
                minorTickCount = 9,
            )
        }

    val horizontalAxis: FloatLinearAxisModel
        get() {
            val range = horizontalRange.axisRangeOr(
                default = DEFAULT_HORIZONTAL_RANGE,
            )
            return FloatLinearAxisModel(
                range = range,
                minimumMajorTickIncrement = 10f,
                minimumMajorTickSpacing = 1.dp,
                minorTickCount = 9,
            )
        }

    companion object {
        /**
         * Both defaults are at least 10 wide and finite, so an axis built from default() keeps its
         * own ranges.
         */
        fun default(): GraphicAxis = GraphicAxis(
            verticalRange = DEFAULT_VERTICAL_RANGE,
            horizontalRange = DEFAULT_HORIZONTAL_RANGE,
        )

        private val DEFAULT_VERTICAL_RANGE = -15f..15f
        private val DEFAULT_HORIZONTAL_RANGE = -30f..30f
    }
}

/**
 * This range when both ends are finite and it is at least [minWidth] wide, otherwise [default];
 * keeps the axis model from being built on an unusable range.
 */
private fun ClosedFloatingPointRange<Float>.axisRangeOr(
    default: ClosedFloatingPointRange<Float>,
    minWidth: Float = 10f,
): ClosedFloatingPointRange<Float> =
    if (start.isFinite() && endInclusive.isFinite() && endInclusive - start >= minWidth) this else default
