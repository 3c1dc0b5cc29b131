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

// Y-axis label for an extra-values row: an empty box for the padding rows,
// otherwise the row's icon followed by a sensor number for temperatures.
@Composable
private fun extraValuesYLabel(
  config: AnestheticReportChartConfig,
  ySize: State<Int>,
  extraValues: State<List<Pair<ExtraValueType, List<TimedValue>>>>,
  position: Float
) {
  val index = position.toInt()
  // An empty row set, or an index equal to the row count (the row just past the last one), gets a
  // blank box of the label width so the axis column stays aligned instead of indexing out of
  // range.
  if (extraValuesYSize(ySize) == 0 || index == extraValuesYSize(ySize)) {
    Box(modifier = Modifier.width(config.dimensions.yLabelWidth))
    return
  }
  // Any other index must fall inside the list; position is truncated toward zero, so 2.7 reads row
  // 2.
  val (type, _) = extraValuesList(extraValues)[index]
  Row(
    modifier = Modifier.width(config.dimensions.yLabelWidth),
    horizontalArrangement = Arrangement.End,
    verticalAlignment = Alignment.Bottom,
  ) {
    when (type) {
      ExtraValueType.TEMP_1,
      ExtraValueType.TEMP_2 -> {
        config.icons.temperature(config.dimensions.temperatureIconSize, config.colors.temperature)
      }
      ExtraValueType.ETCO2 -> {
        config.icons.etco2(config.dimensions.etco2IconSize, config.colors.etco2)
      }
      ExtraValueType.RESP_RATE -> {
        config.icons.respRate(config.dimensions.respRateIconSize, config.colors.respRate)
      }
    }
    // Only the two temperature rows get a number after the icon, telling the two sensors apart;
    // the other types show the icon alone.
    when (type) {
      ExtraValueType.TEMP_1 -> Text(
        "1",
        style = config.typography.temperatureIndicator
      )
      ExtraValueType.TEMP_2 -> Text(
        "2",
        style = config.typography.temperatureIndicator
      )
      else -> Unit
    }
  }
}

@Composable
private fun XYGraphScope.extraValueAnnotations(
  extraValues: State<List<Pair<ExtraValueType, List<TimedValue>>>>,
  config: AnestheticReportChartConfig
) {
  val values = extraValuesList(extraValues)
  // The list index is the row: a value in row 2 is drawn at y = 2.5, its right edge ending at its
  // time.
  values.forEachIndexed { index, (_, annotations) ->
    annotations.forEach { value ->
      // Each value sits in the vertical middle of its row
      XYAnnotation(
        Point(value.time, index + .5f),
        anchorPoint = AnchorPoint.RightMiddle
      ) {
        extraValueAnnotationLabel(value, config)
      }
    }
  }
}

@Composable
private fun legendEntry(
  config: AnestheticReportChartConfig,
  index: Int
) {
  Row(
    verticalAlignment = Alignment.Bottom,
    horizontalArrangement = Arrangement.Start,
  ) {
    config.icons.drugInfusion(config.dimensions.drugInfusionIconSize, config.colors.drugInfusion)
    // The shown number is one-based, so index 0 is labelled "1".
    Text(
      text = (index + 1).toString(),
      color = config.colors.drugInfusion,
      style = config.typography.drugInfusionIndicator
    )
  }
}
