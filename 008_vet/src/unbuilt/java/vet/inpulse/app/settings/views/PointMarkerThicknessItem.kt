/*
 * Shows the point marker thickness as a slider bound to a Thickness.PointMarker, using its
 * minValue..maxValue range and sliderSteps. Each change is passed out through a callback.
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

internal class PointMarkerThicknessItem(
    private val pointMarkerThickness: Thickness.PointMarker,
    private val onPointMarkerThicknessChanged: (Thickness.PointMarker) -> Unit,
    private val useColumn: State<Boolean>,
) : @Composable RowOrColumnScope.(PaddingValues) -> Unit {

    @Composable
    override fun invoke(scope: RowOrColumnScope, padding: PaddingValues): Unit = with(scope) {
        // The slider shows the value from the instance given at construction, so it moves only
        // when the caller recomposes with an updated one. Each change is sent as
        // pointMarkerThickness.copy(it), which keeps the other properties of the current instance.
        SliderView(
            modifier = this@PointMarkerThicknessItem.useColumn.value.let { isVaritcal ->
                if (isVaritcal) {
                    Modifier.fillMaxWidth()
                } else {
                    Modifier.weight(1F)
                }
            },
            value = pointMarkerThickness.value,
            valueRange = pointMarkerThickness.minValue..pointMarkerThickness.maxValue,
            steps = pointMarkerThickness.sliderSteps,
            onValueChange = {
                onPointMarkerThicknessChanged(pointMarkerThickness.copy(it))
            }
        )
    }
}
