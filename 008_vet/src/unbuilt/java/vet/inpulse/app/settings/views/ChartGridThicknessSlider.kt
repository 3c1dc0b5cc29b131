/*
 * Draws the chart grid thickness slider, taking range, steps and current value from
 * Thickness.Grid. It copies that value with the new float and passes the copy to the callback. The
 * useColumn state picks full width or a weighted share of the scope.
 */
package vet.inpulse.app.settings.views

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import vet.inpulse.app.shared.settings.data.Thickness
import vet.inpulse.app.shared.views.RowOrColumnScope
import vet.inpulse.app.shared.views.SliderView

/**
 * The owner must pass back the copied Thickness.Grid, or the slider keeps showing the old value.
 */
internal class ChartGridThicknessSlider(
    private val gridThickness: Thickness.Grid,
    private val onGridThicknessChanged: (Thickness.Grid) -> Unit,

    private val useColumn: State<Boolean>,
) {
    @Composable
    operator fun invoke(scope: RowOrColumnScope, paddingValues: PaddingValues) {
        SliderView(
            modifier = if (useColumn.value) Modifier.fillMaxWidth() else with(scope) { Modifier.weight(1f) },
            value = gridThickness.value,
            valueRange = gridThickness.minValue..gridThickness.maxValue,
            steps = gridThickness.sliderSteps,
            onValueChange = remember(gridThickness, onGridThicknessChanged) { { given: Float ->
                onGridThicknessChanged(gridThickness.copy(given))
            }}
        )
    }
}
