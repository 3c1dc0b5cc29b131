/*
 * Draws one lead's ECG complex for the complex-axis step of morphology editing, with the lead's
 * name shown on top of the trace. The current managing state picks whether the QRS or the P wave
 * is being edited. The chart then shows three bars for that wave: a horizontal reference line and
 * vertical start and end lines, all drawn in that wave's colour. The caller's two update callbacks
 * go straight to EcgComplexChart, so any marker or parameter change made there reaches the caller
 * unchanged. When no wave state is active, only the trace and the lead name are drawn.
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
 * Holds no state of its own; every value comes from parameters, so the bars are rebuilt from
 * axisLead on each recomposition.
 */
@Composable
internal fun MorphologyEcgComplexAxisLeadChartView(
    modifier: Modifier,
    ecgSpeed: EcgSpeed,
    ecgGain: EcgGain,
    samplingFrequency: Float,
    managingState: EcgMorphologyManagingState?,
    axisLead: EcgMorphologyComplexAxis.AxisLead,
    colors: MorphologyChartsColors,
    onUpdateMorphologyMarker: (EcgMorphologyComplexMarkerType, Int) -> Unit,
    onUpdateMorphologyParameter: (EcgMorphologyComplexParameterType, Float) -> Unit,
) {
    // Only the two complex-axis states give bars; a null state or any other state falls to the
    // empty list, which leaves a plain trace with nothing to edit.
    val bars = when (managingState) {
        // Horizontal bars carry a parameter-type tag and vertical bars a marker-type tag, matching
        // the two callbacks (a Float value versus an Int sample index). For example, QRS_REF goes
        // with the reference level and QRS_INIT with the start index.
        EcgMorphologyManagingState.COMPLEX_AXIS_QRS -> listOf(
            EcgComplexChartBar.Horizontal(
                value = axisLead.qrs.ref,
                name = stringResource(Res.string.reference),
                color = colors.qrsColor,
                namePlacement = EcgComplexChartBar.HorizontalNamePlacement.LEFT,
                tag = EcgMorphologyComplexParameterType.QRS_REF,
            ),
            EcgComplexChartBar.Vertical(
                index = axisLead.qrs.initIndex,
                name = stringResource(Res.string.qrs_start),
                color = colors.qrsColor,
                namePlacement = EcgComplexChartBar.VerticalNamePlacement.TOP,
                tag = EcgMorphologyComplexMarkerType.QRS_INIT,
            ),
            EcgComplexChartBar.Vertical(
                index = axisLead.qrs.endIndex,
                name = stringResource(Res.string.qrs_end),
                color = colors.qrsColor,
                namePlacement = EcgComplexChartBar.VerticalNamePlacement.TOP,
                tag = EcgMorphologyComplexMarkerType.QRS_END,
            ),
        )

        // Same layout as the QRS case, but built from axisLead.p with the P colour and P tags, so
        // the two cases must be kept in step when either changes.
        EcgMorphologyManagingState.COMPLEX_AXIS_P -> listOf(
            EcgComplexChartBar.Horizontal(
                value = axisLead.p.ref,
                name = stringResource(Res.string.reference),
                color = colors.pColor,
                namePlacement = EcgComplexChartBar.HorizontalNamePlacement.LEFT,
                tag = EcgMorphologyComplexParameterType.P_REF,
            ),
            EcgComplexChartBar.Vertical(
                index = axisLead.p.initIndex,
                name = stringResource(Res.string.p_start),
                color = colors.pColor,
                namePlacement = EcgComplexChartBar.VerticalNamePlacement.TOP,
                tag = EcgMorphologyComplexMarkerType.P_INIT,
            ),
            EcgComplexChartBar.Vertical(
                index = axisLead.p.endIndex,
                name = stringResource(Res.string.p_end),
                color = colors.pColor,
                namePlacement = EcgComplexChartBar.VerticalNamePlacement.TOP,
                tag = EcgMorphologyComplexMarkerType.P_END,
            ),
        )

        else -> emptyList()
    }

    // TopStart is the default alignment; the lead label sets its own BottomStart alignment and
    // does not rely on it.
    Box(
        modifier = modifier,
        contentAlignment = Alignment.TopStart,
    ) {
        // Speed and gain enums are reduced to their numeric values here, while samplingFrequency
        // is passed as given so the chart can place bars by sample index.
        EcgComplexChart(
            modifier = Modifier.fillMaxSize(),
            data = EcgComplexChartData(
                chartValues = axisLead.chartData,
                chartBars = bars,
            ),
            ecgSpeed = ecgSpeed.speedValue,
            ecgGain = ecgGain.gainValue,
            samplingFrequency = samplingFrequency,
            onUpdateMorphologyMarker = onUpdateMorphologyMarker,
            onUpdateMorphologyParameter = onUpdateMorphologyParameter,
        )

        // Comes after the chart in the Box, so the lead name is drawn on top of the trace in the
        // bottom-left corner, 8 dp in from the edges.
        Text(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .padding(8.dp),
            text = axisLead.lead.name,
            style = MaterialTheme.typography.bodyLarge,
        )
    }
}
