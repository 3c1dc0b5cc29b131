/*
 * Lays out one horizontal lane per non-empty extra-value series under a shared time axis built
 * from TimeAxisData. The four input lists are filtered into an ordered list of (type, values)
 * pairs. The count of that list sets both the y range and the graph height. Inside XYGraph, each y
 * tick slot hands one pair to ExtraValuesRow. The plot body draws each series' label and a dashed
 * centre line at that lane's fraction of the height.
 */
package vet.inpulse.anestheticReportChartBuilder

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.BiasAlignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import io.github.koalaplot.core.style.LineStyle
import io.github.koalaplot.core.xygraph.XYGraph
import io.github.koalaplot.core.xygraph.rememberFloatLinearAxisModel
import vet.inpulse.core.models.report.anesthetic_record.TimedValue

// Chart of the extra values (resp. rate, EtCO2, temperatures), one lane per non-empty series.
@Composable
private fun AnestheticReportExtraValuesChartView(
    xAxisData: TimeAxisData,
    temperatures1: List<TimedValue<Float>>,
    temperatures2: List<TimedValue<Float>>,
    etco2: List<TimedValue<Float>>,
    respRate: List<TimedValue<Float>>,
    config: AnestheticReportChartConfig,
) {
    // Keyed on the four list instances, so a new list rebuilds the lanes. Empty series are
    // skipped, so the lane count is the number of non-empty series. Index 0 (resp. rate when
    // present) gets the lowest fraction and so the bottom lane; temperature 1, when present, is
    // the top lane.
    val extraValues by remember(temperatures1, temperatures2, etco2, respRate) {
        derivedStateOf {
            buildList {
                if (respRate.isNotEmpty()) add(ExtraValueType.RESP_RATE to respRate)
                if (etco2.isNotEmpty()) add(ExtraValueType.ETCO2 to etco2)
                if (temperatures2.isNotEmpty()) add(ExtraValueType.TEMP_2 to temperatures2)
                if (temperatures1.isNotEmpty()) add(ExtraValueType.TEMP_1 to temperatures1)
            }
        }
    }

    val xAxisModel = remember(xAxisData) {
        KoalaTimeAxisModel(xAxisData.range, tick = xAxisData.tick)
    }

    // Lane count, from 0 to 4.
    val ySize by derivedStateOf { extraValues.size }

    // coerceAtLeast(1) keeps the range non-empty when every series is empty: it stays 0f..1f
    // instead of 0f..0f. With three lanes the range is 0f..3f.
    val yRange by derivedStateOf { 0f..(ySize.coerceAtLeast(1).toFloat()) }

    // An increment of 1 with no minor ticks puts major ticks on whole lane boundaries, 0 through
    // ySize. That is what lets the label slot treat a tick position as a lane index.
    val yAxisModel = rememberFloatLinearAxisModel(
        range = yRange,
        minimumMajorTickIncrement = 1f,
        minimumMajorTickSpacing = 10.dp,
        minorTickCount = 0
    )

    // Each lane adds a fixed height, so the chart grows with the series count. With no series the
    // height is zero even though the y range is 0..1.
    val graphHeight by derivedStateOf { config.dimensions.extraValueLaneHeight * ySize }

    // The x axis has empty labels and title, and only the dashed horizontal major grid lines are
    // drawn. Those lines mark the lane boundaries.
    XYGraph(
        xAxisModel = xAxisModel,
        yAxisModel = yAxisModel,
        modifier = Modifier
            .fillMaxWidth()
            .height(graphHeight),
        xAxisLabels = { },
        xAxisTitle = { },
        yAxisLabels = { position ->
            // The slot runs once per major tick, so each tick draws the one row of the lane at its
            // index; the tick past the last lane draws none.
            val index = position.toInt()
            if (index < ySize) {
                // The flag is true only for the highest index, which is the top lane.
                ExtraValuesRow(
                    config.dimensions.extraValueLaneHeight,
                    index == ySize - 1,
                    extraValues[index],
                    config
                )
            }
        },
        yAxisTitle = { },
        horizontalMajorGridLineStyle = LineStyle(
            SolidColor(config.colors.gridLine),
            pathEffect = PathEffect.dashPathEffect(floatArrayOf(3f, 3f), 0f),
        ),
        horizontalMinorGridLineStyle = null,
        verticalMajorGridLineStyle = null,
        verticalMinorGridLineStyle = null,
    ) {
        // Each series is centered in its lane at index + 0.5 on the y axis, taken as a fraction
        // of the lane count; the first of three gets 1/6, the last 5/6.
        val extraValuesWithTick = extraValues.mapIndexed { index, extraValue ->
            extraValue to ((index + 0.5f) / ySize)
        }
        // Each label fills the whole plot area. The vertical bias of 1 - 2 * fraction maps a
        // fraction of 1/6 to a bias of 2/3, which is toward the bottom, matching where the line is
        // drawn.
        extraValuesWithTick.forEach { extraValue ->
            Text(
                text = extraValue.first.first.chartLabel,
                color = config.colors.axisLabel,
                fontSize = config.typography.axisSmall,
                fontWeight = FontWeight.W400,
                modifier = Modifier.fillMaxSize()
                    .wrapContentHeight(BiasAlignment.Vertical(1f - 2f * extraValue.second))
                    .padding(horizontal = 8.dp)
                    .drawBehind {
                        // The line is placed at height * (1 - tick); with the text box placed by
                        // the same fraction, it falls at the lane centre of the plot.
                        drawLine(
                            color = config.colors.gridLine,
                            start = Offset(
                                0f,
                                size.height * (1f - extraValue.second)
                            ),
                            end = Offset(
                                size.width,
                                size.height * (1f - extraValue.second)
                            ),
                            pathEffect = PathEffect.dashPathEffect(
                                floatArrayOf(3f, 3f),
                                0f
                            ),
                            strokeWidth = 1f
                        )
                    }
            )
        }
    }
}
