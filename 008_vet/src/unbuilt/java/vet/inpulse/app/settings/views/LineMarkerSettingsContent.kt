/*
 * Lays out the line marker settings as two titled rows, thickness then opacity, each holding a
 * slider. It keeps no state of its own, so a slider move only shows once the caller stores the new
 * value and passes it back in.
 */
package vet.inpulse.app.settings.views

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.opacity
import zalnenex.app.generated.resources.thickness
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.shared.settings.data.ChartColorOpacity
import vet.inpulse.app.shared.settings.data.Thickness
import vet.inpulse.app.shared.utils.toAnnotatedString

/**
 * Content of the line marker settings section: thickness and opacity sliders.
 */
@Composable
internal fun ColumnScope.LineMarkerSettingsContent(
    useColumn: State<Boolean>,
    lineMarkerThickness: Thickness.LineMarker,
    onLineMarkerThicknessChanged: (Thickness.LineMarker) -> Unit,
    lineMarkerColorOpacity: ChartColorOpacity.Default,
    onLineMarkerColorOpacityChanged: (ChartColorOpacity.Default) -> Unit,
) {
    // The row gets the unwrapped Boolean, while the slider below gets the State itself and uses it
    // to pick full width or row weight.
    SettingsSectionItemView(
        useColumn = useColumn.value,
        title = stringResource(Res.string.thickness).toAnnotatedString(),
    ) {
        LineMarkerThicknessSlider(lineMarkerThickness, onLineMarkerThicknessChanged, useColumn)
    }
    SettingsSectionItemView(
        useColumn = useColumn.value,
        title = stringResource(Res.string.opacity).toAnnotatedString(),
    ) {
        // Opacity edits arrive as a new ChartColorOpacity.Default built from the slider number.
        LineMarkerOpacitySlider(lineMarkerColorOpacity, onLineMarkerColorOpacityChanged, useColumn)
    }
}
