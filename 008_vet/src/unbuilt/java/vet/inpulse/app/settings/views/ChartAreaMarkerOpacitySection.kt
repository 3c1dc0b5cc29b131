/*
 * Shows the area-marker opacity setting as a titled slider whose range and step count come from
 * the current ChartColorOpacity.AreaMarker value. Each slider move wraps the raw float in a new
 * AreaMarker and hands it to the change callback. The useColumn state is read during composition,
 * so a change to it recomposes the section and switches the slider between full width and a
 * weighted share of the row.
 */
package vet.inpulse.app.settings.views

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.opacity
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.shared.settings.data.ChartColorOpacity
import vet.inpulse.app.shared.utils.toAnnotatedString
import vet.inpulse.app.shared.views.SliderView

/**
 * The section keeps no state of its own; the owner must pass a new opacity value back in after the
 * callback fires for the slider to move.
 */
internal class ChartAreaMarkerOpacitySection(
    private val areaMarkerColorOpacity: ChartColorOpacity.AreaMarker,
    private val onAreaMarkerColorOpacityChanged: (ChartColorOpacity.AreaMarker) -> Unit,

    private val useColumn: State<Boolean>,
) {
    /**
     * The callback lambda is remembered only against the callback, which is enough because it
     * builds a fresh AreaMarker from the slider value and does not read the current one.
     */
    @Composable
    operator fun invoke(sectionScope: ColumnScope) = SettingsSectionItemView(
        content = {
            SliderView(
                modifier = if (useColumn.value) Modifier.fillMaxWidth() else Modifier.weight(1f),
                value = areaMarkerColorOpacity.value,
                valueRange = areaMarkerColorOpacity.minValue..areaMarkerColorOpacity.maxValue,
                steps = areaMarkerColorOpacity.sliderSteps,
                onValueChange = remember(onAreaMarkerColorOpacityChanged) { { given: Float ->
                    onAreaMarkerColorOpacityChanged(ChartColorOpacity.AreaMarker(given))
                }}
            )
        },
        title = stringResource(Res.string.opacity).toAnnotatedString(),
        useColumn = useColumn.value,
    )
}
