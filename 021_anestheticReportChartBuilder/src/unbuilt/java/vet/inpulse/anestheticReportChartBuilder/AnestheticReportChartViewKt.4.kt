/*
 * Builds the pieces of the extra-values chart. A y-axis label shows an icon for each row's value
 * type, and for temperatures also the sensor number. An annotation pass draws every reading as
 * text inside an XYGraphScope. A thin wrapper passes the four series on to
 * AnestheticReportExtraValuesChartView. The label and the annotations both index the same
 * extraValues list, so the list order sets which row each series occupies.
 */
package vet.inpulse.anestheticReportChartBuilder

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import io.github.koalaplot.core.xygraph.AnchorPoint
import io.github.koalaplot.core.xygraph.Point
import io.github.koalaplot.core.xygraph.XYAnnotation
import io.github.koalaplot.core.xygraph.XYGraphScope
import vet.inpulse.core.models.report.anesthetic_record.TimedValue
import vet.inpulse.shared.utils.toString

// Y-axis label for one row of the extra-values chart: an icon for the value type,
// plus the sensor number for temperatures. Position 0 and the last position get an empty slot.
@Composable
private fun AnestheticReportExtraValuesChartYLabelView(
    config: AnestheticReportChartConfig,
    ySize: State<Int>,
    extraValues: State<List<Pair<ExtraValueType, List<TimedValue>>>>,
    position: Float,
) {
    // Truncates the axis position to a row index, so 1.7 maps to row 1.
    val index = position.toInt()
    // With no rows, or at index equal to ySize, there is no list entry to read, so only a blank
    // box of the label width is drawn and the label column keeps its width.
    if (ySize.value == 0 || index == ySize.value) {
        Box(modifier = Modifier.width(config.dimensions.yLabelWidth))
        return
    }

    val (dataTitle, _) = extraValues.value[index]
    Row(
        modifier = Modifier.width(config.dimensions.yLabelWidth),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.Bottom
    ) {
        // Both temperature sensors share one icon; the second when below tells them apart.
        when (dataTitle) {
            ExtraValueType.TEMP_1, ExtraValueType.TEMP_2 -> config.icons.temperature(
                config.dimensions.temperatureIconSize,
                config.colors.temperature
            )

            ExtraValueType.ETCO2 ->
                config.icons.etco2(
                    config.dimensions.etco2IconSize,
                    config.colors.etco2
                )

            ExtraValueType.RESP_RATE -> config.icons.respRate(
                config.dimensions.respRateIconSize,
                config.colors.respRate
            )
        }
        when (dataTitle) {
            ExtraValueType.TEMP_1 -> Text(
                text = "1",
                style = config.typography.temperatureIndicator
            )

            ExtraValueType.TEMP_2 -> Text(
                text = "2",
                style = config.typography.temperatureIndicator
            )

            else -> Unit
        }
    }
}


@Composable
private fun XYGraphScope.AnestheticReportExtraValuesChartViewAnnotation(
    extraValues: State<List<Pair<ExtraValueType, List<TimedValue>>>>,
    config: AnestheticReportChartConfig,
) {
    // Row i's readings sit at y = i + 0.5, the middle of the band between i and i + 1, which lines
    // them up with that row's label.
    extraValues.value.forEachIndexed { index, (_, data) ->
        data.forEach {
            // RightMiddle anchoring makes the text end at the reading's time and centers it
            // vertically in the row.
            XYAnnotation(
                point = Point(it.time, index + 0.5f),
                anchorPoint = AnchorPoint.RightMiddle
            ) {
                Text(
                    text = it.value.toFloat().toString(1),
                    style = config.typography.extraValue

                )
            }
        }
    }
}

@Composable
private fun AnestheticReportExtraValuesChartViewPlot(
    xAxisData: TimeAxisData,
    temperatures1: List<TimedValue>,
    temperatures2: List<TimedValue>,
    etco2: List<TimedValue>,
    respRate: List<TimedValue>,
    config: AnestheticReportChartConfig,
) {
    // Forwards all arguments unchanged and in the same order.
    AnestheticReportExtraValuesChartView(
        xAxisData,
        temperatures1,
        temperatures2,
        etco2,
        respRate,
        config
    )
}
