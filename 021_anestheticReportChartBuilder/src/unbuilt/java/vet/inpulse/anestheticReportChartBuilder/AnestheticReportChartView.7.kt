/*
 * Draws the drug infusion parts of an anesthetic report chart: numbered y-axis labels with an
 * icon, a row showing a continuous infusion's amount, and a thin coloured marker bar. Chart state
 * comes in as Compose State or MutableState holders and is read through small accessor functions.
 * onPlotSizeChanged writes the measured plot height into its holder, so composables that read that
 * holder recompose with the new height.
 */
package vet.inpulse.anestheticReportChartBuilder

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.unit.dp
import io.github.koalaplot.core.util.HoverableElementAreaScope
import io.github.koalaplot.core.xygraph.Point
import vet.inpulse.core.models.report.anesthetic_record.AnestheticReportDrugInfusion

@Composable
private fun drugInfusionsIndexLabel(
    config: AnestheticReportChartConfig,
    ySize: State<Int>,
    processedDrugInfusions: State<List<Pair<String, *>>>,
    drugNames: State<List<String>>,
    indexValue: Float,
) {
    // toInt truncates toward zero, so 2.7 selects entry 2.
    val mappedValue = indexValue.toInt()

    // No label for an empty axis or for the last point; only the label width is reserved
    if (ySizeOf(ySize) == 0 || mappedValue == ySizeOf(ySize)) {
        Box(modifier = Modifier.width(config.dimensions.yLabelWidth))
        return
    }

    // mappedValue must be a valid index into the processed list, or this access throws.
    val usedDrugName = processedDrugInfusionsOf(processedDrugInfusions)[mappedValue].first
    val drugIndexNumber = drugNamesOf(drugNames).indexOf(usedDrugName)
    Row(
        modifier = Modifier
            .width(config.dimensions.yLabelWidth),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.Bottom
    ) {
        config.icons.drugInfusion(
            config.dimensions.drugInfusionIconSize,
            config.colors.drugInfusion,
        )

        Text(
            // drugs are numbered counting back from the end of the drug name list
            text = (drugNamesOf(drugNames).size - drugIndexNumber).toString(),
            color = config.colors.drugInfusion,
            style = config.typography.drugInfusionIndicator
        )
    }
}

@Composable
private fun continuousDrugInfusionAmount(
    config: AnestheticReportChartConfig,
    continuous: AnestheticReportDrugInfusion,
) {
    Row(
        modifier = Modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        config.icons.continuousDrugInfusion(
            config.dimensions.drugInfusionIconSize,
            config.colors.continuousDrugInfusion,
        )
        // The cast throws for any AnestheticReportDrugInfusion that is not V1.
        Text(text = (continuous as AnestheticReportDrugInfusion.V1).amount, style = config.typography.drugAmount)
    }
}

/**
 * These wrappers only read or write .value, so callers that read the value in composition
 * recompose when it changes.
 */
private fun plotHeightOf(plotHeight: MutableState<Int>): Int = plotHeight.value

private fun setPlotHeight(plotHeight: MutableState<Int>, value: Int) {
    plotHeight.value = value
}

private fun laneHeightOf(laneHeight: State<Int>): Int = laneHeight.value

// Stores the measured height of the plot area
private fun onPlotSizeChanged(plotHeight: MutableState<Int>, coordinates: LayoutCoordinates) {
    setPlotHeight(plotHeight, coordinates.size.height)
}

@Composable
private fun HoverableElementAreaScope.continuousDrugInfusionMarker(
    config: AnestheticReportChartConfig,
    laneHeight: State<Int>,
    point: Point,
) {
    Box(
        modifier = Modifier
            .size(
                width = 2.dp,
                height = (laneHeightOf(laneHeight) * 2.0f).dp
            )
            .padding(top = laneHeightOf(laneHeight).dp)
            .background(config.colors.continuousDrugInfusion)
    )
}
