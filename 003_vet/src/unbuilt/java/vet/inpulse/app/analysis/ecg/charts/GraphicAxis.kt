/*
 * Holds the vertical and horizontal value ranges for a Koala Plot chart and builds a linear float
 * axis model from each one on demand.
 */
package vet.inpulse.app.analysis.ecg.charts

import androidx.compose.ui.unit.dp
import io.github.koalaplot.core.xygraph.FloatLinearAxisModel
import kotlin.ranges.ClosedFloatingPointRange

data class GraphicAxis (
    val verticalRange: ClosedFloatingPointRange<Float>,
    val horizontalRange: ClosedFloatingPointRange<Float>,
)
{
    /**
     * This is a getter, so each read builds a new model. Major ticks are at least 10 units and 1
     * dp apart, with 9 minor ticks between majors. If the major step is exactly 10, those minor
     * ticks mark every 1 unit.
     */
    val verticalAxis: FloatLinearAxisModel
        get() = FloatLinearAxisModel(
            range = this.verticalRange,
            minimumMajorTickIncrement = 10f,
            minimumMajorTickSpacing = 1.dp,
            minorTickCount = 9
        )

    /**
     * Built the same way as verticalAxis but from horizontalRange; changing the tick settings here
     * leaves the vertical axis unchanged.
     */
    val horizontalAxis: FloatLinearAxisModel
        get() = FloatLinearAxisModel(
            range = this.horizontalRange,
            minimumMajorTickIncrement = 10f,
            minimumMajorTickSpacing = 1.dp,
            minorTickCount = 9
        )
}
