/*
 * Lays out the point marker settings as a thickness row and an opacity row, each titled from a
 * string resource and holding a slider. Values come in as parameters and changes leave only
 * through the two callbacks, so the caller must store them for the sliders to move.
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
 * Content of the point marker settings section: thickness and opacity sliders.
 */
@Composable
internal fun ColumnScope.PointMarkerSettingsContent(
    useColumn: State<Boolean>,
    pointMarkerThickness: Thickness.PointMarker,
    onPointMarkerThicknessChanged: (Thickness.PointMarker) -> Unit,
    pointMarkerColorOpacity: ChartColorOpacity.Default,
    onPointMarkerColorOpacityChanged: (ChartColorOpacity.Default) -> Unit,
) {
    // Reading useColumn.value here makes this content recompose when the layout mode changes, so
    // both rows are rebuilt with the new mode.
    SettingsSectionItemView(
        useColumn = useColumn.value,
        title = stringResource(Res.string.thickness).toAnnotatedString(),
    ) {
        PointMarkerThicknessSlider(pointMarkerThickness, onPointMarkerThicknessChanged, useColumn)
    }

    SettingsSectionItemView(
        useColumn = useColumn.value,
        title = stringResource(Res.string.opacity).toAnnotatedString(),
    ) {
        // Both sliders receive the same useColumn State object rather than its current value.
        PointMarkerOpacitySlider(pointMarkerColorOpacity, onPointMarkerColorOpacityChanged, useColumn)
    }
}
