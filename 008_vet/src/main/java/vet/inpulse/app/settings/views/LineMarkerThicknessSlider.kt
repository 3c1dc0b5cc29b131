package vet.inpulse.app.settings.views

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import vet.inpulse.app.shared.settings.data.Thickness
import vet.inpulse.app.shared.views.RowOrColumnScope
import vet.inpulse.app.shared.views.SliderView

/**
 * Slider for the line marker thickness; fills the width in column layout, otherwise takes the remaining row space.
 */
@Composable
internal fun RowOrColumnScope.LineMarkerThicknessSlider(
    lineMarkerThickness: Thickness.LineMarker,
    onLineMarkerThicknessChanged: (Thickness.LineMarker) -> Unit,
    useColumn: State<Boolean>,
) = SliderView(
    modifier = if (useColumn.value) Modifier.fillMaxWidth() else Modifier.weight(1f),
    value = lineMarkerThickness.value,
    valueRange = lineMarkerThickness.minValue..lineMarkerThickness.maxValue,
    steps = lineMarkerThickness.sliderSteps,
    onValueChange = remember(lineMarkerThickness, onLineMarkerThicknessChanged) {
        { newValue ->
            onLineMarkerThicknessChanged(lineMarkerThickness.copy(newValue))
        }
    }
)
