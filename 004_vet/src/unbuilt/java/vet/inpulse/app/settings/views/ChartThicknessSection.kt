/*
 * Renders the chart thickness row of a settings screen as a titled item that holds a slider, and
 * reports each slider move as a new Thickness.Chart through the callback. An instance is itself a
 * ColumnScope content lambda, so it can be passed wherever such content is expected. The slider's
 * bounds and step count come from the current chartThickness.
 */
package vet.inpulse.app.settings.views

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.thickness
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.shared.settings.data.Thickness
import vet.inpulse.app.shared.utils.toAnnotatedString
import vet.inpulse.app.shared.views.SliderView

internal class ChartThicknessSection(
    private val useColumn: State<Boolean>,
    private val chartThickness: Thickness.Chart,
    private val onChartThicknessChanged: (Thickness.Chart) -> Unit,
) : @Composable ColumnScope.() -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        scope.apply {
            SettingsSectionItemView(
                title = stringResource(Res.string.thickness).toAnnotatedString(),
                useColumn = useColumn.value,
            ) {
                // Reading useColumn.value here makes flipping it recompose the slider, switching
                // between full width and a weight of 1 taken through the applied ColumnScope.
                val modifier = if (useColumn.value) {
                    Modifier.fillMaxWidth()
                } else {
                    Modifier.weight(1F)
                }
                // The change lambda is remembered per thickness and callback pair, so it stays
                // stable across recompositions and never copies a stale thickness.
                SliderView(
                    modifier = modifier,
                    value = chartThickness.value,
                    valueRange = chartThickness.minValue .. chartThickness.maxValue,
                    steps = chartThickness.sliderSteps,
                    onValueChange = remember(chartThickness, onChartThicknessChanged) {
                        { newValue: Float ->
                            onChartThicknessChanged(chartThickness.copy(newValue))
                        }
                    }
                )
            }
        }
    }
}
