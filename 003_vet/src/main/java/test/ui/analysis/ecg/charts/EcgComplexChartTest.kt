/*
 * Runs a standalone preview of EcgComplexChart on a synthetic sine signal, with two horizontal
 * amplitude bars and two vertical marker bars. Each bar's position comes from a remembered Compose
 * state variable. The chart reports drags through onVerticalBarChanged and onHorizontalBarChanged,
 * which write the new index or value back into that state. The state change triggers
 * recomposition, which builds a new EcgComplexChartData with the moved bar, and the chart redraws.
 * Logging is set to VERBOSE in the extra init step.
 */
package test.ui.analysis.ecg.charts

import androidx.compose.animation.core.snap
import androidx.compose.foundation.background
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import io.github.koalaplot.core.style.KoalaPlotTheme
import test.ui.utils.testApplication
import vet.inpulse.app.analysis.ecg.charts.EcgComplexChart
import vet.inpulse.app.analysis.ecg.charts.EcgComplexChartBar
import vet.inpulse.app.analysis.ecg.charts.EcgComplexChartData
import vet.inpulse.app.appLogModule
import vet.inpulse.app.shared.analysis.ecg.data.EcgMorphologyComplexMarkerType
import vet.inpulse.app.shared.analysis.ecg.data.EcgMorphologyComplexParameterType
import vet.inpulse.app.theme.AppTheme
import vet.inpulse.app.theme.acquisitionColorsStyle
import vet.inpulse.shared.log.LogLevel
import kotlin.math.sin

/**
 * 1000 samples of a sine with amplitude 4. At 0.01 rad per sample one period is about 628 samples,
 * and at the 500 Hz rate passed to the chart the whole array spans 2 seconds.
 */
private val signal = FloatArray(1000) { 4f * sin(it * 0.01f) }

fun main(): Unit = testApplication(
    extraInitOp = {
        appLogModule.level = LogLevel.VERBOSE
    }
) {
    AppTheme(false) {
        // snap(0) replaces KoalaPlot's animations with an immediate jump, so a dragged bar follows
        // the pointer without lag.
        KoalaPlotTheme(
            animationSpec = snap(0)
        ) {
            val acquisitionColors = acquisitionColorsStyle.current
            // Vertical bars hold sample indices: at 500 Hz, 200 and 300 sit 0.4 s and 0.6 s into
            // the signal.
            var currentPini by remember { mutableStateOf(200) }
            var currentPend by remember { mutableStateOf(300) }
            // Horizontal bars hold values; 1.5 and -0.5 lie inside the sine's range of -4 to 4.
            var currentTamp by remember { mutableStateOf(1.5f) }
            var currentRamp by remember { mutableStateOf(-0.5f) }
            // The data object is rebuilt on each recomposition from the four state variables, so
            // bar positions come only from them.
            EcgComplexChart(
                modifier = Modifier.background(MaterialTheme.colorScheme.background),
                data = EcgComplexChartData(
                    signal = signal.asList(),
                    bars = listOf(
                        EcgComplexChartBar.Horizontal(
                            value = currentTamp,
                            name = "T amp",
                            color = acquisitionColors.nibp,
                            type = EcgMorphologyComplexParameterType.T_AMP
                        ),
                        EcgComplexChartBar.Horizontal(
                            value = currentRamp,
                            name = "R amp",
                            color = acquisitionColors.nibp,
                            namePlacement = EcgComplexChartBar.HorizontalNamePlacement.RIGHT,
                            type = EcgMorphologyComplexParameterType.R_AMP
                        ),
                        EcgComplexChartBar.Vertical(
                            index = currentPini,
                            name = "P ini",
                            color = acquisitionColors.ecg,
                            type = EcgMorphologyComplexMarkerType.P_INIT
                        ),
                        EcgComplexChartBar.Vertical(
                            index = currentPend,
                            name = "P end",
                            color = acquisitionColors.ecg,
                            namePlacement = EcgComplexChartBar.VerticalNamePlacement.TOP,
                            type = EcgMorphologyComplexMarkerType.P_END
                        )
                    )
                ),
                speed = 25,
                gain = 10,
                samplingFrequency = 500f,
                onVerticalBarChanged = remember {
                    { markerType: EcgMorphologyComplexMarkerType, index: Int ->
                        when (markerType) {
                            // The lambda is remembered once and keeps its identity across
                            // recompositions; it still works because each assignment goes through
                            // the delegated State object. Other marker types have no bar here and
                            // are ignored.
                            EcgMorphologyComplexMarkerType.P_INIT -> currentPini = index
                            EcgMorphologyComplexMarkerType.P_END -> currentPend = index
                            else -> {}
                        }
                    }
                },
                onHorizontalBarChanged = remember {
                    { parameterType: EcgMorphologyComplexParameterType, value: Float ->
                        when (parameterType) {
                            // Writing the dragged value recomposes the chart with the bar at its
                            // new level; parameter types without a bar fall to the empty branch.
                            EcgMorphologyComplexParameterType.T_AMP -> currentTamp = value
                            EcgMorphologyComplexParameterType.R_AMP -> currentRamp = value
                            else -> {}
                        }
                    }
                },
            )
        }
    }
}
