/*
 * Draws the chart grid contrast slider, whose range and steps come from the GridContrast
 * controller. Each step is labelled with a low, medium or high string resource. A slider change
 * copies the current GridContrast with a new Contrast and passes the copy to the callback. The
 * useColumn state chooses between full width and a weighted share of the row or column scope.
 */
package vet.inpulse.app.settings.views

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.high
import zalnenex.app.generated.resources.low
import zalnenex.app.generated.resources.medium
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.shared.settings.data.Contrast
import vet.inpulse.app.shared.settings.data.GridContrast
import vet.inpulse.app.shared.views.RowOrColumnScope
import vet.inpulse.app.shared.views.SliderView

/**
 * The slider only shows the GridContrast it was built with, so the owner has to rebuild the slider
 * with the copy it receives before the slider shows the new value.
 */
internal class ChartGridContrastSlider(
    private val gridContrast: GridContrast,
    private val onGridContrastChanged: (GridContrast) -> Unit,

    private val useColumn: State<Boolean>,
) {
    @Composable
    operator fun invoke(scope: RowOrColumnScope, paddingValues: PaddingValues) {
        // The weight modifier needs the RowOrColumnScope receiver, so it is built inside
        // with(scope).
        SliderView(
            modifier = if (useColumn.value) Modifier.fillMaxWidth() else with(scope) { Modifier.weight(1f) },
            value = gridContrast.controller.value,
            valueRange = gridContrast.controller.minValue..gridContrast.controller.maxValue,
            steps = gridContrast.controller.sliderSteps,
            stepDescriptionProvider = { value: Float, steps: Int -> when(value) {
                // Labels match on exact float equality: 1f gives low and 2f gives medium, while
                // any other value such as 0f, 3f or 2.5f falls through to high.
                1f -> stringResource(Res.string.low)
                2f -> stringResource(Res.string.medium)
                else -> stringResource(Res.string.high)
            }},
            onValueChange = remember(gridContrast, onGridContrastChanged) { { given: Float ->
                onGridContrastChanged(gridContrast.copy(Contrast(given)))
            }},
        )
    }
}
