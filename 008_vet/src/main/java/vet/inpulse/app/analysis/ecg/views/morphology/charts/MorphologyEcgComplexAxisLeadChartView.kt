/*
 * Draws the ECG complex of one lead for the axis view, with marker bars chosen by the current
 * managing state. In the QRS axis state the chart gets the lead's QRS reference level as a
 * horizontal bar plus QRS start and end sample indices as vertical bars. The P axis state gives
 * the same three bars built from the P wave data. Any other state, including null, gives no bars.
 * Bar changes the chart reports go straight to the two callbacks, and the lead name is drawn over
 * the chart's bottom-left corner.
 */
package vet.inpulse.app.analysis.ecg.views.morphology.charts

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.p_end
import zalnenex.app.generated.resources.p_start
import zalnenex.app.generated.resources.qrs_end
import zalnenex.app.generated.resources.qrs_start
import zalnenex.app.generated.resources.reference
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.analysis.ecg.charts.EcgComplexChart
import vet.inpulse.app.analysis.ecg.charts.EcgComplexChartBar
import vet.inpulse.app.analysis.ecg.charts.EcgComplexChartData
import vet.inpulse.app.shared.analysis.ecg.data.EcgMorphologyComplexAxis
import vet.inpulse.app.shared.analysis.ecg.data.EcgMorphologyComplexMarkerType
import vet.inpulse.app.shared.analysis.ecg.data.EcgMorphologyComplexParameterType
import vet.inpulse.app.shared.analysis.ecg.data.EcgMorphologyManagingState
import vet.inpulse.shared.models.EcgGain
import vet.inpulse.shared.models.EcgSpeed

/**
 * Keeps no state of its own. The bars are rebuilt from axisLead and managingState on each
 * recomposition, so a marker only moves once the caller feeds the updated axisLead back in.
 */
@Composable
internal fun MorphologyEcgComplexAxisLeadChartView(
    modifier: Modifier,
    ecgSpeed: EcgSpeed,
    ecgGain: EcgGain,
    samplingFrequency: Float,
    managingState: EcgMorphologyManagingState?,
    axisLead: EcgMorphologyComplexAxis.AxisLead,
    colors : MorphologyChartsColors,
    onUpdateMorphologyMarker: (type: EcgMorphologyComplexMarkerType, index: Int) -> Unit,
    onUpdateMorphologyParameter: (type: EcgMorphologyComplexParameterType, ref: Float) -> Unit,
) {

    // Each bar carries the marker or parameter type of the value it shows. Vertical bars use
    // marker types, matching the (type, index) callback, and horizontal bars use parameter types,
    // matching the (type, ref) callback.
    val bars = when (managingState) {
        // QRS editing: one horizontal bar at qrs.ref, labelled with the shared reference string,
        // and two vertical bars at qrs.initIndex and qrs.endIndex. All three use qrsColor.
        EcgMorphologyManagingState.COMPLEX_AXIS_QRS -> {
            listOf(
                EcgComplexChartBar.Horizontal(
                    value = axisLead.qrs.ref,
                    name = stringResource(Res.string.reference),
                    color = colors.qrsColor,
                    namePlacement = EcgComplexChartBar.HorizontalNamePlacement.LEFT,
                    type = EcgMorphologyComplexParameterType.QRS_REF,
                ),
                EcgComplexChartBar.Vertical(
                    index = axisLead.qrs.initIndex,
                    name = stringResource(Res.string.qrs_start),
                    color = colors.qrsColor,
                    namePlacement = EcgComplexChartBar.VerticalNamePlacement.TOP,
                    type = EcgMorphologyComplexMarkerType.QRS_INIT,
                ),
                EcgComplexChartBar.Vertical(
                    index = axisLead.qrs.endIndex,
                    name = stringResource(Res.string.qrs_end),
                    color = colors.qrsColor,
                    namePlacement = EcgComplexChartBar.VerticalNamePlacement.TOP,
                    type = EcgMorphologyComplexMarkerType.QRS_END,
                ),
            )
        }

        // P editing mirrors the QRS branch field for field, but reads axisLead.p, uses pColor and
        // the P marker and parameter types. With an empty list, as in any other state, the chart
        // shows only the signal.
        EcgMorphologyManagingState.COMPLEX_AXIS_P -> {
            listOf(
                EcgComplexChartBar.Horizontal(
                    value = axisLead.p.ref,
                    name = stringResource(Res.string.reference),
                    color = colors.pColor,
                    namePlacement = EcgComplexChartBar.HorizontalNamePlacement.LEFT,
                    type = EcgMorphologyComplexParameterType.P_REF,
                    ),
                EcgComplexChartBar.Vertical(
                    index = axisLead.p.initIndex,
                    name = stringResource(Res.string.p_start),
                    color = colors.pColor,
                    namePlacement = EcgComplexChartBar.VerticalNamePlacement.TOP,
                    type = EcgMorphologyComplexMarkerType.P_INIT,
                ),
                EcgComplexChartBar.Vertical(
                    index = axisLead.p.endIndex,
                    name = stringResource(Res.string.p_end),
                    color = colors.pColor,
                    namePlacement = EcgComplexChartBar.VerticalNamePlacement.TOP,
                    type = EcgMorphologyComplexMarkerType.P_END,
                )
            )
        }
        else -> emptyList()
    }

    // The caller's modifier sizes the Box, and the chart fills it, so the Text below is stacked on
    // top of the chart.
    Box(modifier = modifier) {
        // Speed and gain are passed as their raw speedValue and gainValue. Together with
        // samplingFrequency, they are what the chart has for placing sample indices and amplitudes
        // on screen.
        EcgComplexChart(
            modifier = Modifier.fillMaxSize(),
            data = EcgComplexChartData(
                signal = axisLead.chartData,
                bars = bars
            ),
            speed = ecgSpeed.speedValue,
            gain = ecgGain.gainValue,
            samplingFrequency = samplingFrequency,
            onVerticalBarChanged = onUpdateMorphologyMarker,
            onHorizontalBarChanged = onUpdateMorphologyParameter
        )
        // The lead's enum name is shown as is, not a localized string, inset 8 dp from the
        // bottom-left corner.
        Text(
            text = axisLead.lead.name,
            modifier = Modifier
                .align(alignment = Alignment.BottomStart)
                .padding(8.dp),
            style = MaterialTheme.typography.bodyLarge
        )
    }
}
