package vet.inpulse.app.settings.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.area_marker
import org.jetbrains.compose.resources.stringResource

/**
 * Container of Compose lambdas for ChartSettingsView.kt
 */
internal object ComposableSingletonsChartSettingsAreaMarkerTitle {
    /**
     * Section title; the color argument is not used.
     */
    internal val areaMarkerTitle: @Composable RowScope.(Color) -> Unit = {
        SettingsSectionTitleTextView(stringResource(Res.string.area_marker))
    }
}
