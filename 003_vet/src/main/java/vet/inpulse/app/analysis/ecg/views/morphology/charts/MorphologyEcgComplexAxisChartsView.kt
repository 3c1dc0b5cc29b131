/*
 * Shows the two leads of one morphology complex axis as equal-width charts side by side, with the
 * same speed, gain, sampling frequency, managing state and colors passed to both. Each chart
 * reports a marker or parameter change without knowing its lead, so a wrapper lambda adds that
 * chart's lead before passing it to the caller's callback.
 */
package vet.inpulse.app.analysis.ecg.views.morphology.charts

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import vet.inpulse.app.shared.analysis.ecg.data.EcgMorphologyComplexAxis
import vet.inpulse.app.shared.analysis.ecg.data.EcgMorphologyComplexMarkerType
import vet.inpulse.app.shared.analysis.ecg.data.EcgMorphologyComplexParameterType
import vet.inpulse.app.shared.analysis.ecg.data.EcgMorphologyManagingState
import vet.inpulse.core.models.model.EcgLead
import vet.inpulse.shared.models.EcgGain
import vet.inpulse.shared.models.EcgSpeed

/**
 * Both callbacks get the lead as their last argument, which lets one handler serve both charts.
 */
@Composable
internal fun MorphologyEcgComplexAxisChartsView(
  modifier: Modifier = Modifier,
  complexAxis: EcgMorphologyComplexAxis,
  managingState: EcgMorphologyManagingState?,
  ecgSpeed: EcgSpeed,
  ecgGain: EcgGain,
  samplingFrequency: Float,
  colors: MorphologyChartsColors,
  onUpdateMorphologyMarker: (EcgMorphologyComplexMarkerType, Int, EcgLead) -> Unit,
  onUpdateMorphologyParameter: (EcgMorphologyComplexParameterType, Float, EcgLead) -> Unit
) {
  // Keyed on complexAxis, so a new axis gives a new derived state. Because the lambdas below read
  // this delegated value each time they run, a callback reports the lead current when the edit
  // happens, not when the lambda was built.
  val firstAxisLead by remember(complexAxis) { derivedStateOf { complexAxis.firstLeadAxis } }
  val secondAxisLead by remember(complexAxis) { derivedStateOf { complexAxis.secondLeadAxis } }
  // Both children use weight 1f with 8 dp spacing, so each gets half of the row width left after
  // the 8 dp gap.
  Row(
    modifier = modifier,
    horizontalArrangement = Arrangement.spacedBy(8.dp),
    verticalAlignment = Alignment.Top
  ) {
    MorphologyEcgComplexAxisLeadChartView(
      modifier = Modifier
        .fillMaxHeight()
        .weight(1f),
      ecgSpeed = ecgSpeed,
      ecgGain = ecgGain,
      samplingFrequency = samplingFrequency,
      managingState = managingState,
      axisLead = firstAxisLead,
      colors = colors,
      onUpdateMorphologyMarker = { marker, sample ->
        onUpdateMorphologyMarker(marker, sample, firstAxisLead.lead)
      },
      onUpdateMorphologyParameter = { parameter, value ->
        onUpdateMorphologyParameter(parameter, value, firstAxisLead.lead)
      }
    )
    // Same wiring as the first chart but with secondAxisLead, so the caller can tell which lead an
    // update came from.
    MorphologyEcgComplexAxisLeadChartView(
      modifier = Modifier
        .fillMaxHeight()
        .weight(1f),
      ecgSpeed = ecgSpeed,
      ecgGain = ecgGain,
      samplingFrequency = samplingFrequency,
      managingState = managingState,
      axisLead = secondAxisLead,
      colors = colors,
      onUpdateMorphologyMarker = { marker, sample ->
        onUpdateMorphologyMarker(marker, sample, secondAxisLead.lead)
      },
      onUpdateMorphologyParameter = { parameter, value ->
        onUpdateMorphologyParameter(parameter, value, secondAxisLead.lead)
      }
    )
  }
}
