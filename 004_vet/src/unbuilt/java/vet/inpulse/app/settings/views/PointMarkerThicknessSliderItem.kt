/*
 * Draws a point marker thickness slider inside a RowOrColumnScope item and reports each move as a
 * new Thickness.PointMarker through the callback. An instance is itself a content lambda that
 * takes PaddingValues. The slider's bounds and step count come from the current
 * pointMarkerThickness.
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

internal class PointMarkerThicknessSliderItem(
    private val pointMarkerThickness: Thickness.PointMarker,
    private val onPointMarkerThicknessChanged: (Thickness.PointMarker) -> Unit,
    private val useColumn: State<Boolean>,
) : @Composable RowOrColumnScope.(PaddingValues) -> Unit {
    @Composable
    override fun invoke(
        scope: RowOrColumnScope,
        itemContentPadding: PaddingValues,
    ) {
        scope.apply {
            // useColumn is read during composition, so toggling it recomposes the slider between
            // full width and a weight of 1 from the scope.
            val modifier = if (useColumn.value) {
                Modifier.fillMaxWidth()
            } else {
                Modifier.weight(1F)
            }
            // The remembered callback stays stable across recompositions but is rebuilt whenever
            // the thickness or the callback changes.
            SliderView(
                modifier = modifier,
                value = pointMarkerThickness.value,
                valueRange = pointMarkerThickness.minValue .. pointMarkerThickness.maxValue,
                steps = pointMarkerThickness.sliderSteps,
                onValueChange = remember(pointMarkerThickness, onPointMarkerThicknessChanged) {
                    { newValue: Float ->
                        onPointMarkerThicknessChanged(pointMarkerThickness.copy(newValue))
                    }
                }
            )
        }
    }
}
