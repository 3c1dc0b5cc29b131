package vet.inpulse.app.settings.views

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import vet.inpulse.app.shared.settings.data.ChartColorOpacity
import vet.inpulse.app.shared.views.RowOrColumnScope
import vet.inpulse.app.shared.views.SliderView

/**
 * Slider for the line marker color opacity; fills the width in column layout, otherwise takes the remaining row space.
 */
@Composable
internal fun RowOrColumnScope.LineMarkerOpacitySlider(
    lineMarkerColorOpacity: ChartColorOpacity.Default,
    onLineMarkerColorOpacityChanged: (ChartColorOpacity.Default) -> Unit,
    useColumn: State<Boolean>,
) = SliderView(
    modifier = if (useColumn.value) Modifier.fillMaxWidth() else Modifier.weight(1f),
    value = lineMarkerColorOpacity.value,
    valueRange = lineMarkerColorOpacity.minValue..lineMarkerColorOpacity.maxValue,
    steps = lineMarkerColorOpacity.sliderSteps,
    onValueChange = remember(onLineMarkerColorOpacityChanged) {
        { newValue ->
            onLineMarkerColorOpacityChanged(ChartColorOpacity.Default(newValue))
        }
    }
)
