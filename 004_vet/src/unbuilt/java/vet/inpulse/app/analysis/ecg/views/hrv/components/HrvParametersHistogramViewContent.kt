/*
 * Draws a bar chart of RR intervals in milliseconds using koalaplot. Axis models, bar data and bar
 * width come in from outside. Colours come from the ECG analysis theme, and grid thickness comes
 * from chart settings. dataPlot and step are Compose State objects read during composition. A new
 * data list or step value therefore recomposes and redraws the bars, while the axis models stay as
 * given. Only horizontal grid lines are drawn.
 */
package vet.inpulse.app.analysis.ecg.views.hrv.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.unit.dp

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.rr_interval_msec

import io.github.koalaplot.core.bar.DefaultVerticalBar
import io.github.koalaplot.core.bar.DefaultVerticalBarPlotEntry
import io.github.koalaplot.core.bar.VerticalBarPlot
import io.github.koalaplot.core.style.LineStyle
import io.github.koalaplot.core.xygraph.IntLinearAxisModel
import io.github.koalaplot.core.xygraph.XYGraph
import io.github.koalaplot.core.xygraph.rememberAxisStyle

import org.jetbrains.compose.resources.stringResource

import vet.inpulse.app.shared.settings.data.ChartSettingsData
import vet.inpulse.app.theme.EcgAnalysisColors

/**
 * The axis models fix the visible integer ranges, and this class does not adjust them to fit
 * dataPlot. Bars outside those ranges are not brought into view here.
 */
class HrvParametersHistogramViewContent(
    private val analysisColors: EcgAnalysisColors,
    private val chartConfig: ChartSettingsData,
    private val xAxisModel: IntLinearAxisModel,
    private val yAxisModel: IntLinearAxisModel,
    private val dataPlot: State<List<DefaultVerticalBarPlotEntry<Int, Int>>>,
    private val step: State<Int>
) : @Composable () -> Unit {
    /**
     * Implementing the no-argument composable function type lets an instance be passed wherever a
     * plain composable content block is expected.
     */
    @Composable
    override fun invoke() {
        // X labels are rotated 90 degrees so that interval values do not collide on narrow widths.
        // Both axes label ticks with the raw integer. Major and minor horizontal grid lines share
        // the same thickness and differ only by colour. Passing null for the vertical styles turns
        // off vertical grid lines.
        XYGraph(
            xAxisModel = xAxisModel,
            yAxisModel = yAxisModel,
            xAxisStyle = rememberAxisStyle(labelRotation = 90),
            xAxisLabels = {
                Text("$it")
            },
            xAxisTitle = {
                Text(stringResource(Res.string.rr_interval_msec))
            },
            yAxisLabels = {
                Text("$it")
            },
            horizontalMajorGridLineStyle = LineStyle(
                brush = SolidColor(analysisColors.majorGrid),
                strokeWidth = chartConfig.gridThickness.value.dp
            ),
            horizontalMinorGridLineStyle = LineStyle(
                brush = SolidColor(analysisColors.minorGrid),
                strokeWidth = chartConfig.gridThickness.value.dp
            ),
            verticalMajorGridLineStyle = null,
            verticalMinorGridLineStyle = null,
        ) {
            // Each bar fills step.value / 100 of the width allotted to it. For example, a step of
            // 50 gives 0.5, a half-width bar, and 100 gives 1.0, a full-width bar. All bars share
            // one colour from analysisColors.chartColor.
            VerticalBarPlot(
                data = dataPlot.value,
                bar = {
                    DefaultVerticalBar(
                        brush = SolidColor(analysisColors.chartColor),
                        modifier = Modifier.fillMaxWidth(step.value / 100f)
                    )
                }
            )
        }
    }

}
