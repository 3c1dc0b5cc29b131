/*
 * Draws each value of a series against the value before it, as translucent circles on a square
 * graph whose two axes share one axis model. Pointer input on the box goes to a handler built from
 * the shared axis range and the max and min states. The data list is read from state each time the
 * plot content runs.
 */
package vet.inpulse.app.analysis.ecg.views.hrv.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import io.github.koalaplot.core.Symbol
import io.github.koalaplot.core.line.LinePlot
import io.github.koalaplot.core.style.LineStyle
import io.github.koalaplot.core.xygraph.FloatLinearAxisModel
import io.github.koalaplot.core.xygraph.Point
import io.github.koalaplot.core.xygraph.XYGraph
import io.github.koalaplot.core.xygraph.rememberAxisStyle
import kotlin.ranges.ClosedFloatingPointRange
import vet.inpulse.app.shared.settings.data.ChartSettingsData
import vet.inpulse.app.theme.EcgAnalysisColors

internal class LorenzChartBoxContent(
    private val lorenzChartSize: Dp,
    private val axisRange: MutableState<ClosedFloatingPointRange<Float>>,
    private val maxGraph: State<Float>,
    private val minGraph: State<Float>,
    private val analysisColors: EcgAnalysisColors,
    private val chartConfig: ChartSettingsData,
    private val axisModel: FloatLinearAxisModel,
    private val data: State<List<Float>>
) {
    /**
     * Can only be invoked where a BoxWithConstraintsScope is in context, such as inside a
     * BoxWithConstraints content lambda.
     */
    context(scope: BoxWithConstraintsScope)
    @Composable
    operator fun invoke() {
        // Remembered without keys, so one handler is kept across recompositions, holding the
        // axisRange, maxGraph and minGraph it was first built with.
        val pointerInputHandler = remember {
            LorenzChartPointerInputHandler(axisRange, maxGraph, minGraph)
        }
        // The key Unit keeps the pointer input block from restarting on recomposition.
        Box(
            modifier = Modifier
                .size(lorenzChartSize)
                .pointerInput(Unit, pointerInputHandler),
            contentAlignment = Alignment.TopStart
        ) {
            // The same axisModel is used for x and y, so both axes have one scale and a point on
            // the diagonal means two equal consecutive values. Labels and titles are blank, and
            // minor grid lines are off.
            XYGraph(
                axisModel,
                axisModel,
                Modifier.fillMaxSize(),
                xAxisStyle = rememberAxisStyle(labelRotation = 90),
                xAxisLabels = { null },
                xAxisTitle = {
                },
                yAxisTitle = {},
                yAxisLabels = { null },
                horizontalMajorGridLineStyle = LineStyle(
                    brush = SolidColor(analysisColors.majorGrid),
                    strokeWidth = chartConfig.gridThickness.value.dp
                ),
                horizontalMinorGridLineStyle = null,
                verticalMajorGridLineStyle = LineStyle(
                    brush = SolidColor(analysisColors.majorGrid),
                    strokeWidth = chartConfig.gridThickness.value.dp
                ),
                verticalMinorGridLineStyle = null,
            ) {
                // Each point pairs a value with the one before it
                val lines = buildList {
                    // x is the current value and y the previous one: data [800, 820, 790] yields
                    // (820, 800) and (790, 820). Fewer than two values give an empty list.
                    for (i in 1 until data.value.size) {
                        add(Point(data.value[i], data.value[i - 1]))
                    }
                }
                // Circles are filled at 30% alpha, so points that overlap show darker.
                LinePlot(
                    data = lines,
                    symbol =
                        {
                            Symbol(
                                shape = CircleShape,
                                fillBrush = SolidColor(analysisColors.lorenzPoint.copy(alpha = 0.3f)),
                                size = 4.dp
                            )
                        },
                )
            }
        }
    }
}
