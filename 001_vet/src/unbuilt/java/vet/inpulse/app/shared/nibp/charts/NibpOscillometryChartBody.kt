/*
 * Draws an oscillometric blood-pressure chart into a KoalaPlot XY graph: first the raw oscillation
 * trace and its envelope as lines, then a vertical marker at each of the systolic, mean and
 * diastolic sample indexes. The chart body is a composable function object that takes the graph
 * scope, so its inputs are fixed when it is built and each composition redraws from them. The
 * markers read a shared pixel-height state but never write it, and draw nothing while it is null.
 * Full charts get dotted markers with a labelled annotation, while thumbnails get a plain
 * two-point line.
 */
package vet.inpulse.app.shared.nibp.charts

import androidx.compose.animation.core.snap
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.ArrowDropUp
import androidx.compose.material.icons.filled.Close
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import io.github.koalaplot.core.line.LinePlot2
import io.github.koalaplot.core.style.LineStyle
import io.github.koalaplot.core.xygraph.AnchorPoint
import io.github.koalaplot.core.xygraph.Point
import io.github.koalaplot.core.xygraph.XYAnnotation
import io.github.koalaplot.core.xygraph.XYGraphScope

import vet.inpulse.app.theme.AcquisitionColors
import vet.inpulse.core.models.record_data.BloodPressureIndex
import vet.inpulse.core.models.record_data.BloodPressureIndex.Diastolic
import vet.inpulse.core.models.record_data.BloodPressureIndex.Mean
import vet.inpulse.core.models.record_data.BloodPressureIndex.Systolic
import vet.inpulse.core.models.record_data.NibpMeasurementSummary

private class NibpOscillometryChartBody(
    private val oscillometryChartData: List<Point<Int, Float>>,
    private val acquisitionColors: AcquisitionColors,
    private val lineStrokeWidth: Dp,
    private val envelopeChartData: List<Point<Int, Float>>,
    private val data: OscillometryChartData,
    private val summary: NibpMeasurementSummary,
    private val isThumbnail: Boolean,
    private val maxOscillometry: Float,
    private val minOscillometry: Float,
    private val heightPxState: MutableState<Int?>,
) : @Composable (XYGraphScope<Int, Float>) -> Unit {

    @Composable
    override operator fun invoke(xyGraph: XYGraphScope<Int, Float>) {

        // snap() makes the line appear at its final state immediately on each recomposition
        // instead of animating.
        xyGraph.LinePlot2(
            data = oscillometryChartData,
            lineStyle = LineStyle(SolidColor(acquisitionColors.nibpOsc), lineStrokeWidth),
            animationSpec = snap(),
        )

        xyGraph.LinePlot2(
            data = envelopeChartData,
            lineStyle = LineStyle(SolidColor(acquisitionColors.nibpEnvelope), lineStrokeWidth),
            animationSpec = snap(),
        )

        // The three result bars differ only in the sample index taken from the chart data and the
        // matching pressure taken from the summary.
        xyGraph.resultBar(
            isThumbnail,
            maxOscillometry,
            minOscillometry,
            xyGraph,
            acquisitionColors,
            lineStrokeWidth,
            heightPxState,
            data.bloodPressureIndexes.systolic,
            summary.bloodPressures.systolic
        )

        xyGraph.resultBar(
            isThumbnail,
            maxOscillometry,
            minOscillometry,
            xyGraph,
            acquisitionColors,
            lineStrokeWidth,
            heightPxState,
            data.bloodPressureIndexes.mean,
            summary.bloodPressures.mean
        )

        xyGraph.resultBar(
            isThumbnail,
            maxOscillometry,
            minOscillometry,
            xyGraph,
            acquisitionColors,
            lineStrokeWidth,
            heightPxState,
            data.bloodPressureIndexes.diastolic,
            summary.bloodPressures.diastolic
        )
    }

    /**
     * The receiver and the xyGraph argument are the same scope in every call shown, and the other
     * parameters repeat the class fields that are passed in.
     */
    @Composable
    private fun XYGraphScope<Int, Float>.resultBar(
        isThumbnail: Boolean,
        maxOscillometry: Float,
        minOscillometry: Float,
        xyGraph: XYGraphScope<Int, Float>,
        acquisitionColors: AcquisitionColors,
        lineStrokeWidth: Dp,
        heightPxState: MutableState<Int?>,
        bpIndex: BloodPressureIndex,
        pressure: Int
    ) {
        val symbolSize = 30.dp
        // The bar's x position is the sample index stored for this pressure, so it lines up with
        // the oscillation trace on the same axis.
        val x = bpIndex.index
        // Until a height in pixels is known, neither the bar nor its annotation is drawn.
        heightPxState.value?.let { heightPx ->
            val stepData =
                if (isThumbnail) listOf(
                    Point(x, minOscillometry),
                    Point(x, maxOscillometry)
                )
                else {
                    // One dot per symbol height along the chart's vertical extent
                    val tickStepSize =
                        (LocalDensity.current.run { heightPx.toDp() } / symbolSize).toInt()
                    // For example, 600 px at density 2 gives 300 dp, and 300 / 30 gives 10 dots. A
                    // range from 0 to 100 then gives a step of 10, with points at 100, 90 … 10, so
                    // the minimum itself is excluded. Under 30 dp the count is 0, the float
                    // division yields infinity, and the range is empty, so no dots are made.
                    val tickStepValue =  (maxOscillometry - minOscillometry) / tickStepSize
                    (0..<tickStepSize).map { i ->
                        Point(
                            x,
                            maxOscillometry - tickStepValue * i
                        )
                    }
                }

            // The bar uses twice the trace stroke width, and each point is drawn with a symbol
            // that receives the pressure value.
            LinePlot2(
                data = stepData,
                lineStyle = LineStyle(SolidColor(acquisitionColors.nibp), lineStrokeWidth * 2),
                symbol = ResultBarDotContent(isThumbnail, xyGraph, symbolSize, pressure),
                animationSpec = snap(),
            )

            // This when is used as an expression with no else branch, so these three cases cover
            // every index kind. Only Mean's icon gets an explicit 16 dp size.
            val resultSymbolPair = when (bpIndex) {
                is Systolic -> Icons.Default.ArrowDropDown to Modifier
                is Mean -> Icons.Default.Close to Modifier.size(16.dp)
                is Diastolic -> Icons.Default.ArrowDropUp to Modifier
            }

            if (!isThumbnail) {
                // Anchoring at BottomCenter on the minimum value puts the label below the bar's
                // lowest point, centred on its x position.
                XYAnnotation(
                    location = Point(x, minOscillometry),
                    anchorPoint = AnchorPoint.BottomCenter,
                    content = ResultBarAnnotationContent(
                        acquisitionColors,
                        resultSymbolPair.first,
                        resultSymbolPair.second,
                        pressure
                    )
                )
            }
        }
    }
}
