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
import androidx.compose.ui.unit.Dp
import kotlin.Pair
import kotlin.ranges.ClosedFloatingPointRange
import vet.inpulse.core.models.report.anesthetic_record.AnestheticReportDrugInfusion

// Draws the bolus drug infusion cell and the Y axis label cells, together with the helpers
// that read their state values.

@Composable
internal fun BolusInfusionCell(
	config: AnestheticReportChartConfig,
	bolus: AnestheticReportDrugInfusion,
) {
	Row(
		modifier = Modifier,
		horizontalArrangement = Arrangement.Start,
		verticalAlignment = Alignment.CenterVertically
	) {
		config.icons.bolusDrugInfusion(
			config.dimensions.drugInfusionIconSize,
			config.colors.drugInfusion
		)

		Text(
			text = (bolus as AnestheticReportDrugInfusion.V1).amount,
			style = config.typography.drugAmount
		)
	}
}

/**
 * Position is truncated with toInt, so 2.7 reads row 2.
 */
@Composable
internal fun YAxisLabelCell(
	config: AnestheticReportChartConfig,
	ySize: State<Int>,
	processedDrugInfusions: State<List<Pair<String, List<AnestheticReportDrugInfusion>>>>,
	drugNames: State<List<String>>,
	position: Float,
) {
	// Empty label slot when there are no rows or for the extra position past the last row
	if (ySizeValue(ySize) == 0 || position.toInt() == ySizeValue(ySize)) {
		// Keeps the label column at yLabelWidth even when empty, so the cells beside it stay
		// aligned with labelled rows.
		Box(modifier = Modifier.width(config.dimensions.yLabelWidth))
		return
	}
	// Only positions 0 until ySize reach this line. The lookup assumes processedDrugInfusions
	// holds at least ySize entries; a shorter list throws here.
	val drugName = processedDrugInfusionsValue(processedDrugInfusions)[position.toInt()].first
	val indexOfDrugName = drugNamesValue(drugNames).indexOf(drugName)

	Row(
		modifier = Modifier.width(config.dimensions.yLabelWidth),
		horizontalArrangement = Arrangement.End,
		verticalAlignment = Alignment.Bottom
	) {
		config.icons.drugInfusion(
			config.dimensions.drugInfusionIconSize,
			config.colors.drugInfusion
		)

		// Numbers rows from the end of drugNames: the first name shows drugNames.size, the last
		// shows 1. A name not found gives indexOf -1, so the label reads size + 1.
		Text(
			text = (drugNamesValue(drugNames).size - indexOfDrugName).toString(),
			color = config.colors.drugInfusion,
			style = config.typography.drugInfusionIndicator
		)
	}
}

private fun processedDrugInfusionsValue(
	state: State<List<Pair<String, List<AnestheticReportDrugInfusion>>>>
) = state.value

private fun drugNamesValue(
	state: State<List<String>>
) = state.value

private fun ySizeValue(
	state: State<Int>
) = state.value

private fun yRangeValue(
	state: State<ClosedFloatingPointRange<Float>>
) = state.value

/**
 * Unwraps the Dp to its raw Float value, dropping the unit.
 */
private fun graphHeightValue(
	state: State<Dp>
) = state.value.value
