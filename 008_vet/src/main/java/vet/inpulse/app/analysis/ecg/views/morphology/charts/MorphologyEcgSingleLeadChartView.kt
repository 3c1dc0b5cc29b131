/*
 * Draws one ECG lead as a chart with draggable bars that the user moves to set morphology markers
 * and parameters. The managing state picks which bars are shown. Vertical bars carry an Int
 * position and a marker type, and horizontal bars carry a Float level and a parameter type. The
 * data and bars are wrapped in EcgComplexChartData and passed to EcgComplexChart, along with the
 * speed and gain values and the sampling frequency. Bar moves come back through the two callbacks,
 * which the caller uses to update its state, so the next recomposition redraws the bars at their
 * new positions.
 */
package vet.inpulse.app.analysis.ecg.views.morphology.charts

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.p_end
import zalnenex.app.generated.resources.p_start
import zalnenex.app.generated.resources.qrs_end
import zalnenex.app.generated.resources.qrs_start
import zalnenex.app.generated.resources.reference
import zalnenex.app.generated.resources.baseline
import zalnenex.app.generated.resources.t_end
import zalnenex.app.generated.resources.t_start
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.analysis.ecg.charts.EcgComplexChart
import vet.inpulse.app.analysis.ecg.charts.EcgComplexChartBar
import vet.inpulse.app.analysis.ecg.charts.EcgComplexChartData
import vet.inpulse.app.shared.analysis.ecg.data.EcgMorphologyComplexMarkerType
import vet.inpulse.app.shared.analysis.ecg.data.EcgMorphologyComplexParameterType
import vet.inpulse.app.shared.analysis.ecg.data.EcgMorphologyManagingState
import vet.inpulse.app.shared.analysis.ecg.data.EcgMorphologyMarkersIndexes
import vet.inpulse.app.shared.analysis.ecg.data.EcgMorphologyParameters
import vet.inpulse.shared.models.EcgGain
import vet.inpulse.shared.models.EcgSpeed

/**
 * The chart trace can be null, and so can the managing state, the marker indexes and the
 * parameters, so the view can be composed before any of them are loaded. Labels are looked up with
 * stringResource, which is why the bar list is built inside this composable and not in a plain
 * function.
 */
@Composable
internal fun MorphologyEcgSingleLeadChartView(
    modifier: Modifier = Modifier,
    ecgSpeed: EcgSpeed,
    ecgGain: EcgGain,
    samplingFrequency: Float,
    colors: MorphologyChartsColors,
    chartData: List<Float>?,
    managingState: EcgMorphologyManagingState?,
    markersIndexes: EcgMorphologyMarkersIndexes?,
    parameters: EcgMorphologyParameters?,
    onUpdateMorphologyMarker: (EcgMorphologyComplexMarkerType, Int) -> Unit,
    onUpdateMorphologyParameter: (EcgMorphologyComplexParameterType, Float) -> Unit,
) {

    // The bar list is rebuilt on every recomposition from the current inputs. If markersIndexes or
    // parameters is null, each bar still appears but sits at 0 or 0f. For example, a null
    // markersIndexes in PARAMETER_DURATION gives six vertical bars all at position 0.
    val bars = when (managingState) {
        // Six vertical bars mark the start and end of P, QRS and T. The P and T labels are placed
        // at the BOTTOM and the QRS labels at the TOP. Each bar carries its own
        // EcgMorphologyComplexMarkerType, so dragging it reports which marker moved.
        EcgMorphologyManagingState.PARAMETER_DURATION -> listOf(
            EcgComplexChartBar.Vertical(
                markersIndexes?.pInit ?: 0,
                stringResource(Res.string.p_start),
                colors.pColor,
                EcgComplexChartBar.VerticalNamePlacement.BOTTOM,
                EcgMorphologyComplexMarkerType.P_INIT
            ),
            EcgComplexChartBar.Vertical(
                markersIndexes?.pEnd ?: 0,
                stringResource(Res.string.p_end),
                colors.pColor,
                EcgComplexChartBar.VerticalNamePlacement.BOTTOM,
                EcgMorphologyComplexMarkerType.P_END
            ),
            EcgComplexChartBar.Vertical(
                markersIndexes?.qrsInit ?: 0,
                stringResource(Res.string.qrs_start),
                colors.qrsColor,
                EcgComplexChartBar.VerticalNamePlacement.TOP,
                EcgMorphologyComplexMarkerType.QRS_INIT
            ),
            EcgComplexChartBar.Vertical(
                markersIndexes?.qrsEnd ?: 0,
                stringResource(Res.string.qrs_end),
                colors.qrsColor,
                EcgComplexChartBar.VerticalNamePlacement.TOP,
                EcgMorphologyComplexMarkerType.QRS_END
            ),
            EcgComplexChartBar.Vertical(
                markersIndexes?.tInit ?: 0,
                stringResource(Res.string.t_start),
                colors.tColor,
                EcgComplexChartBar.VerticalNamePlacement.BOTTOM,
                EcgMorphologyComplexMarkerType.T_INIT
            ),
            EcgComplexChartBar.Vertical(
                markersIndexes?.tEnd ?: 0,
                stringResource(Res.string.t_end),
                colors.tColor,
                EcgComplexChartBar.VerticalNamePlacement.BOTTOM,
                EcgMorphologyComplexMarkerType.T_END
            ),
        )
        // The P amplitude state shows the P peak level with its label on the RIGHT and the P
        // reference level with its label on the LEFT. The peak labels are fixed letters, while the
        // reference label is localized.
        EcgMorphologyManagingState.PARAMETER_AMP_P -> listOf(
            EcgComplexChartBar.Horizontal(
                parameters?.pPeak ?: 0f,
                "P",
                colors.pColor,
                EcgComplexChartBar.HorizontalNamePlacement.RIGHT,
                EcgMorphologyComplexParameterType.P_PEAK
            ),
            EcgComplexChartBar.Horizontal(
                parameters?.pRef ?: 0f,
                stringResource(Res.string.reference),
                colors.pColor,
                EcgComplexChartBar.HorizontalNamePlacement.LEFT,
                EcgMorphologyComplexParameterType.P_REF
            ),
        )
        // The QRS amplitude state has three peak levels (Q, R and S) that share one QRS reference.
        // All four bars use the QRS colour.
        EcgMorphologyManagingState.PARAMETER_AMP_QRS -> listOf(
            EcgComplexChartBar.Horizontal(
                parameters?.qPeak ?: 0f,
                "Q",
                colors.qrsColor,
                EcgComplexChartBar.HorizontalNamePlacement.RIGHT,
                EcgMorphologyComplexParameterType.Q_PEAK
            ),
            EcgComplexChartBar.Horizontal(
                parameters?.rPeak ?: 0f,
                "R",
                colors.qrsColor,
                EcgComplexChartBar.HorizontalNamePlacement.RIGHT,
                EcgMorphologyComplexParameterType.R_PEAK
            ),
            EcgComplexChartBar.Horizontal(
                parameters?.sPeak ?: 0f,
                "S",
                colors.qrsColor,
                EcgComplexChartBar.HorizontalNamePlacement.RIGHT,
                EcgMorphologyComplexParameterType.S_PEAK
            ),
            EcgComplexChartBar.Horizontal(
                parameters?.qrsRef ?: 0f,
                stringResource(Res.string.reference),
                colors.qrsColor,
                EcgComplexChartBar.HorizontalNamePlacement.LEFT,
                EcgMorphologyComplexParameterType.QRS_REF
            ),
        )
        // The T amplitude state uses the same pattern as the P amplitude state, with a T peak
        // level and a T reference level.
        EcgMorphologyManagingState.PARAMETER_AMP_T -> listOf(
            EcgComplexChartBar.Horizontal(
                parameters?.tPeak ?: 0f,
                "T",
                colors.tColor,
                EcgComplexChartBar.HorizontalNamePlacement.RIGHT,
                EcgMorphologyComplexParameterType.T_PEAK
            ),
            EcgComplexChartBar.Horizontal(
                parameters?.tRef ?: 0f,
                stringResource(Res.string.reference),
                colors.tColor,
                EcgComplexChartBar.HorizontalNamePlacement.LEFT,
                EcgMorphologyComplexParameterType.T_REF
            ),
        )
        // The ST gap state pairs the ST level with the baseline level, both drawn in gapColor.
        EcgMorphologyManagingState.PARAMETER_GAP_ST -> listOf(
            EcgComplexChartBar.Horizontal(
                parameters?.stPeak ?: 0f,
                "ST",
                colors.gapColor,
                EcgComplexChartBar.HorizontalNamePlacement.RIGHT,
                EcgMorphologyComplexParameterType.ST_PEAK
            ),
            EcgComplexChartBar.Horizontal(
                parameters?.baseline ?: 0f,
                stringResource(Res.string.baseline),
                colors.gapColor,
                EcgComplexChartBar.HorizontalNamePlacement.LEFT,
                EcgMorphologyComplexParameterType.BASELINE
            ),
        )
        // This state mixes both bar kinds: the T reference level plus the T start and end markers.
        // Here a drag can fire either callback, depending on which bar is moved. The else branch,
        // which includes a null managingState, shows no bars.
        EcgMorphologyManagingState.INTEGRAL_T -> listOf(
            EcgComplexChartBar.Horizontal(
                parameters?.tRef ?: 0f,
                stringResource(Res.string.reference),
                colors.tColor,
                EcgComplexChartBar.HorizontalNamePlacement.LEFT,
                EcgMorphologyComplexParameterType.T_REF
            ),
            EcgComplexChartBar.Vertical(
                markersIndexes?.tInit ?: 0,
                stringResource(Res.string.t_start),
                colors.tColor,
                EcgComplexChartBar.VerticalNamePlacement.BOTTOM,
                EcgMorphologyComplexMarkerType.T_INIT
            ),
            EcgComplexChartBar.Vertical(
                markersIndexes?.tEnd ?: 0,
                stringResource(Res.string.t_end),
                colors.tColor,
                EcgComplexChartBar.VerticalNamePlacement.BOTTOM,
                EcgMorphologyComplexMarkerType.T_END
            ),
        )
        else -> listOf()
    }

    // A null chartData becomes an empty trace. Vertical bar changes go to the marker callback with
    // the new Int, and horizontal bar changes go to the parameter callback with the new Float.
    // Each callback is tagged with the type stored on the bar.
    EcgComplexChart(
        modifier = modifier,
        data = EcgComplexChartData(chartData ?: listOf(), bars),
        speed = ecgSpeed.speedValue,
        gain = ecgGain.gainValue,
        samplingFrequency = samplingFrequency,
        onVerticalBarChanged = onUpdateMorphologyMarker,
        onHorizontalBarChanged = onUpdateMorphologyParameter,
    )
}
