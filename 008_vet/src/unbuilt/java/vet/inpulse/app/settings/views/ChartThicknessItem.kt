/*
 * Renders the chart thickness setting as a slider bound to a Thickness.Chart, whose minValue,
 * maxValue and sliderSteps set its range and step count. Each slider move is passed out through a
 * callback and never stored here.
 */
package vet.inpulse.app.settings.views

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import vet.inpulse.app.shared.settings.data.Thickness
import vet.inpulse.app.shared.views.RowOrColumnScope
import vet.inpulse.app.shared.views.SliderView

internal class ChartThicknessItem(
    private val chartThickness: Thickness.Chart,
    private val onChartThicknessChanged: (Thickness.Chart) -> Unit,
    private val useColumn: State<Boolean>,
) : @Composable RowOrColumnScope.(PaddingValues) -> Unit {

    @Composable
    override fun invoke(scope: RowOrColumnScope, padding: PaddingValues): Unit = with(scope) {
        // The orientation comes from useColumn.value, which is read here so that the slider
        // recomposes when it flips: full width when stacked, weight 1 otherwise. A change is sent
        // as chartThickness.copy(it) and is not applied locally.
        SliderView(
            modifier = this@ChartThicknessItem.useColumn.value.let { isVaritcal ->
                if (isVaritcal) {
                    Modifier.fillMaxWidth()
                } else {
                    Modifier.weight(1F)
                }
            },
            value = chartThickness.value,
            valueRange = chartThickness.minValue..chartThickness.maxValue,
            steps = chartThickness.sliderSteps,
            onValueChange = {
                onChartThicknessChanged(chartThickness.copy(it))
            }
        )
    }
}
