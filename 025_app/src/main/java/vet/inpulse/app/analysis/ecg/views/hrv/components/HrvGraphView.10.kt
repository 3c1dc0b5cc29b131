package vet.inpulse.app.analysis.ecg.views.hrv.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.unit.dp
import io.github.koalaplot.core.style.LineStyle
import io.github.koalaplot.core.xygraph.HorizontalLineAnnotation
import io.github.koalaplot.core.xygraph.XYGraphScope
import vet.inpulse.app.shared.settings.data.ChartSettingsData

// This file shows part of the HrvGraphView top-level helpers. This part holds the builder for a
// horizontal line annotation used by the heart rate variability chart.

// Draws a horizontal marker line at yValue, using the chart's marker opacity and thickness.
@Composable
private fun XYGraphScope<Int, Int>.putAnnotation(
    chartConfig: ChartSettingsData,
    yValue: Int,
    color: Color
) {
    // The opacity setting replaces the colour's own alpha rather than scaling it, and thickness is
    // read as dp, so the line keeps its width across screen densities.
    HorizontalLineAnnotation(
        yValue,
        LineStyle(
            brush = SolidColor(
                value = color.copy(chartConfig.lineMarkerColorOpacity.value)
            ),
            strokeWidth = chartConfig.lineMarkerThickness.value.dp
        )
    )
}
